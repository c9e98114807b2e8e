package mane.dmg;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import mane.metamodel.Manager;

import org.apache.log4j.Logger;

/**
* Class loads generated model classes from a directory by using URLClassLoader.
*/
public class Loader extends URLClassLoader{
	private String dirName;
	private String classesMainDir;
	private static Logger logger = Logger.getLogger(Loader.class);
	
	/**
	* Constructs a new Loader with a given model name (dirName) and a given directory with Java classes (classesMainDir)
	* @param  dirName   The model name and package name to load the the classes into the JVM from.
	* @param  classesMainDir   The directory containing all Java classes from several Packages (models).
	*/
	public Loader(String classesMainDir, String dirName) throws MalformedURLException {
		// The trailing slash makes URLClassLoader treat the location as a class directory. Classes
		// of package dirName are found under classesMainDir/dirName.
		super(new URL[] {
				new File(classesMainDir + "/").toURL()
		});
		this.dirName = dirName;
		this.classesMainDir = classesMainDir;
	}
	
	/**
	* Loads the Manager class from a given directory or package.
	* @return The loaded Class Object casted from the loaded Manager class. Needs to be casted.
	*/
	public Class<?> loadManager() throws ClassNotFoundException {
		// Loading asks the parent first, so a same-named class on the application class path takes
		// precedence.
		return super.loadClass(dirName + "." + "Manager",true);
	}
	
	/**
	* Gets names of all Java classes from a given directory.
	* @param dirPath The directory to generate the class names from.
	* @return A String array of Java class names.
	*/
	public String[] getClassNames(String dirPath) {
		File dir = new File(dirPath + "/");
		// e.g. "Concept.class" gives "Concept". The filter ignores case, and a missing directory
		// makes list() return null.
		return Arrays.stream(dir.list(new ClassFilter())).map(name -> name.substring(0, name.length() - ".class".length())).toArray(String[]::new);
	}

	/**
	* Loads all class files from a given directory into the JVM.
	*/
	public void loadModelClasses() {
		String[] classNames = getClassNames(classesMainDir + "/" + dirName);
		try {
			// Manager is loaded first and skipped in the loop. One missing class stops loading of
			// the rest.
			loadManager();
			for (int i = 0; i < classNames.length; i++) {
				if (!classNames[i].equals("Manager")) {
					super.loadClass(dirName + "." + classNames[i], true);
				}
			}
		} catch (ClassNotFoundException e) {
			logger.error("Could not load Model Classes! ClassNotFoundException raised!", e);
			e.printStackTrace();
		}
	}
	
	/**
	* Returns a new instance of the model's Manager class, or null if it could not be created.
	*/
	public Manager getModelManager() {
		Class<?> cls;
		try {
			// findLoadedClass only sees classes this loader defined, so model classes are loaded
			// once per Loader.
			if (findLoadedClass(dirName + "." + "Manager") == null) {
				loadModelClasses();
			}
			cls = Class.forName(dirName + "." + "Manager", true, this);
			// The generated Manager needs an accessible no-argument constructor and must be a
			// subtype of the Manager seen by the parent loader, or the cast fails.
			return (Manager)cls.newInstance();
		} catch (InstantiationException e) {
			logger.error("Could not get a Manager Object for "+dirName+"! Class could not be instantiated!", e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			logger.error("Could not get a Manager Object for "+dirName+"! Illegal Access Exception raised!", e);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			logger.error("Could not get a Manager Object for "+dirName+"! ClassNotFoundException raised!", e);
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String toString() {
		if (getParent() != null) {
			return "java.net.URLClassLoader:\n"
			+ "hashcode: " + hashCode() + "\n"
			+ "URLs: " + Arrays.asList(getURLs()) + "\n"
			+ "parent { " + getParent() + " }\n";
		} else {
			return "java.net.URLClassLoader:\n"
			+ "hashcode: " + hashCode() + "\n"
			+ "URLs: " + Arrays.asList(getURLs()) + "\n";

		}
	}
	
	private static class ClassFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().endsWith(".class"));
		}
	}

}
