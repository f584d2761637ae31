package ai.traceable.agent.java.instrument;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.List;

public class TraceableAgent {

    // Usage:
    // java TraceableAgent (<vmid_of_process> | <name_of_process>) [<agent_args>]
    //
    // The name of the process will usually be the name of main class. e.g. a class executed using java <class_name>
    // For java (or any other) process running via jar(java -jar), the name of the process is the jar name.
    public static void main(String... args)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if (args.length == 0) {
            // Get the agent version if no arguments are passed
            try {
                // The version comes from the jar manifest and prints "null" when it is absent.
                System.out.println(TraceableAgent.class.getPackage().getImplementationVersion());
            } catch (Exception e) {
                System.out.println("Failed to parse agent version");
                e.printStackTrace();
            }
            return;
        }

        System.out.println("Dynamically attaching javaagent");

        Class<?> virtualMachineClass;
        Class<?> virtualMachineDescriptorClass;
        try {
            // Loaded by name through reflection so this class needs no attach API at compile time.
            // It exits if the classes are not on the runtime classpath.
            virtualMachineClass = Class.forName("com.sun.tools.attach.VirtualMachine");
            virtualMachineDescriptorClass = Class.forName("com.sun.tools.attach.VirtualMachineDescriptor");
        } catch (ClassNotFoundException e) {
            System.out.println("ERROR: Class not found. Check if jdk's tools.jar is added to classpath");
            e.printStackTrace();
            return;
        }

        String target = args[0];
        Object targetJvm_VMDescriptor = null;
        Method listMethod = virtualMachineClass.getDeclaredMethod("list");
        listMethod.setAccessible(true);
        List<?> descriptorsList = (List<?>) listMethod.invoke(null);

        // Obtain the target JVM process by seeing if name or vmid is equal
        for (Object descriptor : descriptorsList) {
            Method displayName = virtualMachineDescriptorClass.getDeclaredMethod("displayName");
            displayName.setAccessible(true);
            // The display name holds the main class or jar name followed by its arguments, so the
            // target must match it whole or up to a space.
            if ((displayName.invoke(descriptor) + " ").startsWith(target + " ")) {
                targetJvm_VMDescriptor = descriptor;
                break;
            }

            Method id = virtualMachineDescriptorClass.getDeclaredMethod("id");
            id.setAccessible(true);
            // The vmid must match exactly.
            if (id.invoke(descriptor).equals(target)) {
                targetJvm_VMDescriptor = descriptor;
                break;
            }
        }
        if (targetJvm_VMDescriptor == null) {
            System.out.println("ERROR: Could not find target jvm with name or id: " + target);
            return;
        }

        // Getting the agent jar path to pass to loadAgent method of Virtual Machine
        String agentJar;
        try {
            // The jar or directory this class was loaded from is what loadAgent loads, so this
            // must run from the agent jar itself.
            agentJar = new File(TraceableAgent.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getPath();
        } catch (URISyntaxException e) {
            System.out.println("ERROR: Unable to get location of agent jar");
            e.printStackTrace();
            return;
        }

        // Get the agent configuration to pass to loadAgent method of Virtual Machine
        String agentArgs = null;
        // Without a second argument, null is passed to loadAgent as the agent options.
        if (args.length > 1) {
            agentArgs = args[1];
        }

        // If everything is fine, start dynamically attaching the java agent
        try {
            Method attachMethod = virtualMachineClass.getDeclaredMethod("attach", virtualMachineDescriptorClass);
            attachMethod.setAccessible(true);
            Object vm = attachMethod.invoke(null, targetJvm_VMDescriptor);

            Method loadAgentMethod = virtualMachineClass.getDeclaredMethod("loadAgent", String.class, String.class);
            loadAgentMethod.setAccessible(true);
            loadAgentMethod.invoke(vm, agentJar, agentArgs);

            Method detachMethod = virtualMachineClass.getDeclaredMethod("detach");
            detachMethod.setAccessible(true);
            detachMethod.invoke(vm);
        } catch (Throwable t) {
            System.out.println("ERROR: Failed to attach javaagent dynamically");
            t.printStackTrace();
            return;
        }

        // Print the agent version
        try {
            System.out.println(TraceableAgent.class.getPackage().getImplementationVersion());
            System.out.println("Attached javaagent dynamically to java process: " + target);
        } catch (Exception e) {
            System.out.println("Failed to parse agent version");
            e.printStackTrace();
        }
    }
}
