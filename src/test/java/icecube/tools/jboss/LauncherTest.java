/*
 * Each test registers a fresh Launcher in its own MBeanServer, sets its attributes over JMX as a
 * host would, and drives it through its service lifecycle or the launch operation. Launches are
 * detected through the static queue that Application.main fills, so a test checks the exact
 * argument array the launched class received.
 */
package icecube.tools.jboss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs Launcher registered in an MBeanServer, as its host does.
 */
public class 
LauncherTest 
{
    /**
     * The application launched by the tests: its main records the arguments it got.
     */
    public static class 
    Application 
    {
        /**
         * Shared by all tests, so register clears it first. A blocking queue lets received() wait
         * for a main that may run on another thread.
         */
        static final BlockingQueue<String[]> RECEIVED = new LinkedBlockingQueue<>();

        public static void
        main(String[] args)
        {
            RECEIVED.add(args);
        }
    }

    private MBeanServer server;
    private ObjectName name;
    private Launcher launcher;

    @Before
    public void
    register()
        throws
        Exception
    {
        Application.RECEIVED.clear();
        // newMBeanServer is not kept by the factory, so each test gets an isolated server.
        server = MBeanServerFactory.newMBeanServer();
        name = new ObjectName("icecube.tools:service=Launcher");
        launcher = new Launcher();
        server.registerMBean(launcher, name);
    }

    private void
    configure(String application, String commandLine, boolean launchedAtStart)
        throws
        Exception
    {
        // JMX maps the attribute "Application" to setApplication, and likewise for the other two
        // names.
        server.setAttribute(name, new Attribute("Application", application));
        server.setAttribute(name, new Attribute("CommandLine", commandLine));
        server.setAttribute(name, new Attribute("LaunchedAtStart", launchedAtStart));
    }

    private String[]
    received()
        throws
        InterruptedException
    {
        // Returns null after ten seconds without a launch, so the caller's assertion fails instead
        // of hanging.
        return Application.RECEIVED.poll(10, TimeUnit.SECONDS);
    }

    private Throwable
    launchError()
        throws
        Exception
    {
        try {
            // The server wraps an exception thrown by launch in MBeanException. Null params and
            // signature select the no-argument operation.
            server.invoke(name, "launch", null, null);
        } catch (MBeanException e) {
            return e.getTargetException();
        }
        fail("launch did not throw");
        // Unreachable because fail throws, but the method still needs a return.
        return null;
    }

    @Test
    public void
    launchesAtStartAndAnnouncesTheEnd()
        throws
        Exception
    {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String announcement = "Finished execution of: " + Application.class.getName() + " one two";
        configure(Application.class.getName(), "one two", true);
        // Autoflush pushes each println into the buffer, so the polling loop can see the
        // announcement.
        System.setOut(new PrintStream(out, true));
        try {
            launcher.create();
            launcher.start();
            assertArrayEquals(new String[] {"one", "two"}, received());
            // Waits up to 1000 × 10 ms, since the announcement may be printed after main has
            // already returned.
            for (int wait = 0; wait < 1000 && !out.toString().contains(announcement); wait++) {
                Thread.sleep(10);
            }
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString().contains(announcement));
        assertEquals(ServiceMBean.STARTED, launcher.getState());

        // With no command line set, the application must still get an empty array, not null.
        Launcher unset = new Launcher();
        unset.setApplication(Application.class.getName());
        unset.setLaunchedAtStart(true);
        server.registerMBean(unset, new ObjectName("icecube.tools:service=Launcher,name=unset"));
        unset.create();
        unset.start();
        assertArrayEquals(new String[0], received());
        assertEquals(ServiceMBean.STARTED, unset.getState());
    }

    @Test
    public void
    launchesOnDemandOverJmxWithCommandLineAsGiven()
        throws
        Exception
    {
        // Whitespace splits the arguments, but the quoted "two words" arrives as one argument
        // without its quotes.
        configure(Application.class.getName(), "alpha \"two words\" 8080 /tmp/x -v", false);
        launcher.create();
        launcher.start();
        // LaunchedAtStart is false, so start must not run the application.
        assertTrue(Application.RECEIVED.isEmpty());
        server.invoke(name, "launch", null, null);
        assertArrayEquals(
            new String[] {"alpha", "two words", "8080", "/tmp/x", "-v"}, received());
    }

    @Test
    public void
    reportsMissingClassOrMain()
        throws
        Exception
    {
        // The operation is invoked before create or start, so launch does not depend on the
        // lifecycle.
        configure("icecube.tools.jboss.Missing", "", false);
        assertTrue(launchError() instanceof ClassNotFoundException);
        configure(Object.class.getName(), "", false);
        assertTrue(launchError() instanceof NoSuchMethodException);

        // When launching at start fails, start throws the ClassNotFoundException itself and leaves
        // the service FAILED.
        configure("icecube.tools.jboss.Missing", "", true);
        launcher.create();
        try {
            launcher.start();
            fail("start did not fail");
        } catch (ClassNotFoundException expected) {
        }
        assertEquals(ServiceMBean.FAILED, launcher.getState());
    }
}
