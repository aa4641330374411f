/*
 * Dispatches on the first command-line argument: help flags print the option text, -dashboard runs
 * mongoServer.main and -upload runs upload.main. With no arguments it prints usage, and any other
 * first argument does nothing.
 */
package Dashboard;

public class index {
    // entry point of the program.
    public static void main(String[] args) {
       // If there are no command-line arguments, prints the usage information.
        if (args.length == 0) {
            printUsage();
            return;
        }
        //If the first argument is "-help" or "--help"
        if (args[0].equals("-help") || args[0].equals("--help")) {
            printHelp();
        } else if (args[0].equals("-dashboard")) {
            // The whole args array, flag included, is passed on, so the called main sees
            // -dashboard or -upload at index 0.
            mongoServer.main(args);
        }else if (args[0].equals("-upload")) {
            upload.main(args);
        }
    }
 
    
    public static void printUsage() {
        System.out.println("Usage: java -jar algoQAUtil.jar [options]");
        System.out.println("Use 'java -jar algoQAUtil.jar -help' for more information.");
    }
    
    public static void printHelp() {
        System.out.println("algoQAUtil - A tool for dashboard.");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -dashboard    :- user will be able to save the details to the dashboard \n  -upload  file_path(s)   :- user will be able to upload the file to custom script generation, \n replace file_path with actual file path \n here, if we have multiple files then we can seperate the file paths by comma");
    }
}
