/*
 * Filename filter that keeps only those entries of the listed folder that are themselves
 * directories, checked by joining parent and name.
 */
package info.alvorio.mms.assetmanager;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryFilter implements FilenameFilter {
	final FileListFragment2 fragment;
	DirectoryFilter(FileListFragment2 fragment)
	{
		super();
		this.fragment=fragment;
	}
	@Override
	public boolean accept(File dir, String name) {
		return new File(dir, name).isDirectory();
	}
}
