/*
 * Generates the ORMLite table configuration file. main collects every class found under the models
 * package on the class path and passes them to writeConfigFile, which writes the result to
 * res/raw/ormlite_config.txt. getClasses resolves the package to one directory per matching
 * class-path root through the context class loader. findClasses then walks each directory
 * recursively, turning .class file names into class names and loading them.
 */
package com.zaltafen.pmx_client;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DatabaseConfigUtil extends OrmLiteConfigUtil
{
	public static void main(String[] args) throws Exception
	{
		Class<?>[] classes = getClasses("com.zaltafen.pmx_client.models");
        // The relative path is resolved against the working directory the tool is started from.
        File file = new File("res/raw/"+"ormlite_config.txt");

		writeConfigFile(file, classes);
	}

	private static Class[] getClasses(String packageName)
		throws ClassNotFoundException, IOException
	{
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // Turns the package into a resource path, e.g. com.zaltafen.pmx_client.models becomes
        // com/zaltafen/pmx_client/models.
        String path = packageName.replace('.', '/');
        Enumeration<URL> resources = classLoader.getResources(path);
        List dirs = new ArrayList();
        while (resources.hasMoreElements())
        {
            URL resource = resources.nextElement();
            dirs.add(new File(resource.getFile()));
        }
        ArrayList classes = new ArrayList();
        for (File directory : (List<File>) dirs)
        {
            classes.addAll(findClasses(directory, packageName));
        }
        return (Class[]) classes.toArray(new Class[classes.size()]);
    }

	private static List<Class> findClasses(File directory,
										   String packageName)
		throws ClassNotFoundException
	{
		List classes = new ArrayList();

		// A missing directory yields an empty list rather than an error.
		if (!directory.exists())
		{
			return classes;
		}
		File[] files = directory.listFiles();
		for (File file : files)
		{
			if (file.isDirectory())
			{
				// Subdirectories map to subpackages, so the package name grows by one segment per
				// directory level.
				classes.addAll(findClasses(file, packageName + "." + file.getName()));
			}
			else if (file.getName().endsWith(".class"))
			{
				// Strips the six-character .class suffix, so Issue.class in package models loads
				// models.Issue; nested-class files such as A$B.class end in .class and are loaded
				// too.
				classes.add(Class.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6)));
			}
		}
		return classes;
	}
}
