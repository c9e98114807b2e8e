package mane.dmg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/** 
* Class executes javac on a system to compile the generated model classes. The Class can compile a directory or a single file.
*/
public class Compiler {
	private static Logger logger = Logger.getLogger(Compiler.class);
				
	/**
	* Compiles the Java files directly contained in a directory (model).
	* @param dirPath The path containing the directory.
	* @param dirName The name of the directory to compile.
	*/
	public static void compileDir(String dirPath, String dirName) {
		// The command is a single string that Runtime.exec splits on whitespace, so paths and the
		// class path must not contain spaces.
		StringBuffer javacString = new StringBuffer("javac -sourcepath "+ dirPath + dirName + " -classpath " + System.getProperty("java.class.path"));
		
		File dir = new File(dirPath + dirName);
		// dirPath + dirName must be an existing directory, because list() returns null otherwise.
		for (String fileName : dir.list()) {
			if (fileName.endsWith("java")) {
				javacString.append(" " + dirPath + dirName + "/" + fileName);	
			}
		}

		compile(javacString.toString());
	}
	
	/**
	* Compiles a single file (e.g. Concept) of a directory (model).
	* @param dirPath The path containing the directory.
	* @param dirName The name of the directory containing the file.
	* @param fileName The name of the Java file without .java suffix.
	*/
	public static void compileFile(String dirPath, String dirName, String fileName){
		String javacString = "javac -sourcepath "+ dirPath + dirName 
											+ " -classpath " + System.getProperty("java.class.path")
											+ " " + dirPath + dirName +"/"+fileName+".java";
		compile(javacString);
	}
	
	/**
	* Executes "javac" with the system runtime.
	* @param javacString The string to run the system runtime with.
	*/
	private static int compile(String javacString) {
		logger.info("Compiler: Compiling .." + javacString);
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(javacString);
			// Both output streams are copied through and closed before waiting for javac to exit.
			try (InputStream messages = process.getErrorStream(); InputStream output = process.getInputStream()) {
				messages.transferTo(System.err);
				output.transferTo(System.out);
			}
		} catch (IOException e) {
			logger.error("Could not compile: "+javacString, e);
			e.printStackTrace();
			// -1 marks a failure to start javac or read its output, distinct from javac's own exit
			// codes.
			return -1;
		}

		try {
			process.waitFor();
		} catch (InterruptedException e) {
			System.out.println(e);
		}
		int returnCode = process.exitValue();
		logger.info("Compilation returns: "+returnCode);
		return returnCode;
	}
}
