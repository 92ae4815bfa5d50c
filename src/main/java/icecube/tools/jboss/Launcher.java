package icecube.tools.jboss;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import org.jboss.system.ServiceMBeanSupport;

/**
 * Launches the main() method of class in a separate thread.
 */
public class 
Launcher 
    extends ServiceMBeanSupport 
    implements LauncherMBean 
{
    /**
     * The name of the java method that serves as an applications
     * entry point for execution.
     */
    private static final String MAIN_NAME = "main";

    // MBean attributes

    private String application;
    private String commandLine;
    private boolean launchedAtStart;
    
    public 
    Launcher() 
    {
        super();
    }
    
    // Attributes --------------------------------------------------
    
    /**
     * Returns the name of the application to execute.
     * @return the name of the application, aka Java class, to execute.
     */
    public String 
    getApplication() 
    {
        return application;
    }
    
    /** 
     * Returns the command-line argument to pass to the application.
     * @return the command-line arguments to pass to the application.
     */
    public String
    getCommandLine()
    {
        return commandLine;
    }

    /**
     * Indicates whether this application is to be launched at start up.
     * @return true if the application will be launched at start up.
     */
    public boolean
    isLaunchedAtStart()
    {
        return launchedAtStart;
    }
    
    // Public --------------------------------------------------
    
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
        NoSuchMethodException
    {
        launch(application, commandLine);
    }
    
    // Private --------------------------------------------------
    
    private void 
    launch(
        String clazz,
        String arguments) 
        throws 
        ClassNotFoundException, 
        NoSuchMethodException 
    {
        // The class is resolved through the loader that loaded Launcher, so it must be visible to
        // that loader.
        Class application =
            this.getClass().getClassLoader().loadClass(clazz);
        
        String[] args = parseCommandLine(arguments);
        
        // main is looked up with exactly one String[] parameter; a main with other parameters
        // raises NoSuchMethodException before any thread starts.
        Class[] parameters = {args.getClass()};
        
        final Method mainMethod = 
            application.getMethod(MAIN_NAME, parameters);
        
        // The String[] is wrapped in an Object[] so invoke passes it as the single argument
        // instead of spreading its elements as separate arguments.
        final Object[] objects = {args};
        
        // This uses the commandLine attribute, not the arguments parameter; the two match when
        // called through launch().
        final String announce = 
            "Finished execution of: " + clazz + " " + commandLine;
        
        // main runs on its own thread, so the service start returns without waiting for the
        // application to finish.
        Thread thread =
            new Thread() {
                public void run() {
                    try {
                        // A null target works only because main is static; exceptions thrown by
                        // main arrive wrapped in InvocationTargetException.
                        mainMethod.invoke(null, objects);
                        // Printed only when main returns normally; any failure prints a stack
                        // trace instead.
                        System.out.println(announce);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) { 
                        e.printStackTrace();
                    }
                }
            };
        thread.start();
    }
    
    private static String[]
    parseCommandLine(String line)
    {
        String[] result = null;
        
        List tokens = new Vector();
        
        // Every run of non-blank characters is one argument, and text in double or single
        // quotes stays one argument. A command line never set gives no arguments.
        Reader reader = new StringReader(null == line ? "" : line);
        StreamTokenizer tokenizer = new StreamTokenizer(reader);
        tokenizer.resetSyntax();
        tokenizer.wordChars(' ' + 1, 255);
        tokenizer.whitespaceChars(0, ' ');
        tokenizer.quoteChar('"');
        tokenizer.quoteChar('\'');
        try {
            String arg = null;
            while (StreamTokenizer.TT_EOF != tokenizer.nextToken()) {
                arg = tokenizer.sval;
                if (null != arg) {
                    tokens.add(arg);
                }
            }
            int finished = tokens.size();
            result = new String[finished];
            for (int index = 0; finished != index; index++) {
                result[index] = (String) tokens.get(index);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }       
        return result;
    }

    // MBean implementation -----------------------------------------
    
    /**
     * Sets the name of the application to launch.
     * @param clazz the name of the application begin launched.
     */
    public void
    setApplication(String clazz)
    {
        this.application = clazz;
    }
    
    /**
     * Sets the command-line arguments to pass to the application.
     * @param commandLine the command-line arguments.
     * The command-line arguments are a whitespace delimited list of
     * arguments just as you provide to your java applications as they
     * are parsed into the String[] instance passed to the main method
     * upon application start up.
     */
    public void
    setCommandLine(String commandLine)
    {
        this.commandLine = commandLine;
    }

    /**
     * Indicates that applications are to be launched at start-up
     * or not.
     * @param launchedAtStart if true, launch the application at
     * starup. 
     */
    public void
    setLaunchedAtStart(boolean launchedAtStart) 
    {
        this.launchedAtStart = launchedAtStart;
    }
   
    protected void
    startService()
        throws 
        Exception 
    {
        // When the flag is set, a missing class or main method propagates out and fails the
        // service start.
        if (launchedAtStart) {
            launch();
        }
    }
}
