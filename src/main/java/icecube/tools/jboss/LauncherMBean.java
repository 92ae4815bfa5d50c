package icecube.tools.jboss;

import org.jboss.system.ServiceMBean;

/**
 * The management interface of the Launcher service.
 */
public interface 
LauncherMBean 
    extends ServiceMBean 
{
    // Attributes --------------------------------------------------

    /**
     * Returns the name of the application to execute.
     * @return the name of the application, aka Java class, to execute.
     */
    public String
    getApplication();

    /**
     * Sets the name of the application to launch.
     * @param clazz the name of the application begin launched.
     */
    public void
    setApplication(String clazz);

    /**
     * Returns the command-line argument to pass to the application.
     * @return the command-line arguments to pass to the application.
     */
    public String
    getCommandLine();

    /**
     * Sets the command-line arguments to pass to the application.
     * @param commandLine the whitespace delimited command-line arguments.
     */
    public void
    setCommandLine(String commandLine);

    /**
     * Indicates whether this application is to be launched at start up.
     * @return true if the application will be launched at start up.
     */
    public boolean
    isLaunchedAtStart();

    /**
     * Indicates that applications are to be launched at start-up
     * or not.
     * @param launchedAtStart if true, launch the application at
     * start-up.
     */
    public void
    setLaunchedAtStart(boolean launchedAtStart);

    // Operations --------------------------------------------------

    /**
     * Launch the main() method of the application with the supplied
     * command-line arguments.
     * @throws ClassNotFoundException if the class contained in the
     * application attribute cannot be found.
     * @throws NoSuchMethodException if the class contained in the
     * application attribute does not have a main() method.
     */
    public void
    launch()
        throws
        ClassNotFoundException,
        NoSuchMethodException;
}
