/*
 * Writes lists of row maps to CSV files under a per-module, per-user directory, and splits the
 * output across timestamped files once a size limit is reached. A caller sets the writer up
 * through an initializeObject overload or the setters. That fixes the base name, directory, header
 * row, row keys and limit, and picks the first file name. write then appends rows, creating the
 * file with its header on first use, and moves the remaining rows to a fresh file by a recursive
 * call when a row would reach the limit. fileMap records each file name with its last known size,
 * and in resume mode it starts with files already present.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVWriteUtil
{
	private ArrayList headers;
	private ArrayList keys;
	private String headerContent;
	/**
	 * Size limit in bytes, converted from megabytes by setMaxFileSize; write compares it against
	 * character counts.
	 */
	private long maxFileSize;
	private String baseFileName;
	private String delimiter;
	/**
	 * Full path of the file that rows are appended to; replaced by a new timestamped name on each
	 * roll-over.
	 */
	private String currentFileName;
	private String filePath;
	/**
	 * When true, initializeObject preloads fileMap with matching files already in the directory.
	 */
	private boolean resumeMode;
	/**
	 * Maps each file name to its size as a decimal string, for files written or found; callers
	 * read it through getFileMap.
	 */
	private HashMap fileMap = new HashMap();
	private String extension;
	
	private static Logger logger = Logger.getLogger(CSVWriteUtil.class.getName());
	
	/**
	 * Matches names that start with baseFileName and end with extension, so it only makes sense
	 * after the base name is set.
	 */
	private class CSVFileFilter implements FileFilter
	{
		public boolean accept(final File file)
		{
			if(file.getName().startsWith(baseFileName) && file.getName().endsWith(extension))
			{
				return true;
			}
			return false;
		}
	}
	
	public CSVWriteUtil() throws Exception
	{
		this.delimiter = ",";
		this.resumeMode = false;
		this.extension = ".csv";
		// Base directory ending in a separator; setFilePath appends the module and user id to it.
		this.filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" +File.separator+"Attachments"+File.separator ;
	}
	
	public CSVWriteUtil(boolean resume) throws Exception
	{
		this();
		this.resumeMode = resume;
	}
	
	private void setCurrentFileName() throws Exception
	{
		// Example: base report in directory D gives D/report_<millis>.csv, so each roll-over gets
		// a distinct name once the clock has advanced.
		this.currentFileName = this.filePath + File.separator + this.baseFileName + "_" + (new Date()).getTime() + this.extension ;
	}
	
	/**
	 * write refuses to run until the base name, headers and keys are set and the limit is
	 * positive.
	 */
	private boolean isInitialized()
	{
		if(this.baseFileName != null && this.headers != null && this.keys != null && this.maxFileSize > 0)
		{
			return true;
		}
		return false;
	}
	
	private void lookupExistingFiles() throws Exception
	{
		File dir = new File(this.filePath);
		if(dir.isDirectory())
		{
			// Records the sizes of earlier files with this base name, so getFileMap reports them
			// alongside new ones.
			File[] prevFiles = dir.listFiles(new CSVFileFilter());
			for(File f : prevFiles)
			{
				this.fileMap.put(f.getName(), Long.toString(f.length()));
			}
		}
	}
	
	private void createDirsIfUnavailable(String path)
	{
		File file = new File(path);
		file.mkdirs();
	}
	
	private long createNewFile() throws Exception
	{
		FileWriter fWriter = null;
		BufferedWriter bWriter = null;
		long fileSize = -1;
		try
		{
			fWriter = new FileWriter(this.currentFileName);
			bWriter = new BufferedWriter(fWriter);
			bWriter.write(this.headerContent);
			// The returned size counts header characters; on any failure -1 comes back, and write
			// then appends nothing.
			fileSize = this.headerContent.length();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while trying to create new file with headers : {0}",e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if (bWriter != null)
			{
				bWriter.close();
			}
			if (fWriter != null)
			{
				 fWriter.close();
			}
		}
		return fileSize;
	}
	
	private void setHeaderContent()
	{
		StringBuffer headerData = new StringBuffer();
		String toAppend;
		for(int i=0; i<(this.headers.size()); i++)
		{
			toAppend = (String)this.headers.get(i);
			headerData.append(this.quote(toAppend));
			if(i < (this.headers.size()-1))
			{
				headerData.append(this.delimiter);
			}
		}
		headerData.append("\n");
		this.headerContent = headerData.toString();
	}
	
	private String quote(String value)
	{
		// Quotes only when needed: a,b becomes "a,b", and say "hi" becomes "say ""hi""" with the
		// inner quotes doubled.
		if(value.contains(this.delimiter) || value.contains("\"") || value.contains("\n") || value.contains("\r"))
		{
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
	
	/**
	 * Appends rows to the current file and returns true once every row is written, possibly across
	 * several files; a null list counts as done. Returns false when not initialized or on any
	 * exception, which is logged instead of thrown.
	 */
	private boolean write(ArrayList data, boolean closeCurrentFile) throws Exception
	{
		if(data == null)
		{
			logger.log(Level.INFO, "No data provided to write to CSV file");
			return true;
		}
		boolean isWriteComplete = false;
		File file = null;
		FileWriter fWriter = null;
		BufferedWriter bWriter = null;
		if(isInitialized())
		{
			try
			{
				file = new File(this.currentFileName);
				long fileSize = -1;
				// An existing file is closed out and a new one started either on request or when
				// it is already past the limit; its final size is recorded first.
				if(file.exists())
				{
					fileSize = file.length();
					if(closeCurrentFile || fileSize > this.maxFileSize)
					{
						this.fileMap.put(file.getName(),Long.toString(fileSize));
						this.setCurrentFileName();
						fileSize = this.createNewFile();
					}
				}
				else
				{
					// On the first write the directory tree may not exist yet.
					this.createDirsIfUnavailable(this.filePath);
					fileSize = this.createNewFile();
				}
				// Proceeds only when the header was written or the file already has content.
				if(fileSize > 0)
				{
					fWriter = new FileWriter(this.currentFileName, true);
					bWriter = new BufferedWriter(fWriter);
					int i;
					for(i=0; i<data.size(); i ++)
					{
						HashMap dataEntry =  (HashMap) data.get(i);
						StringBuffer fileContent = new StringBuffer();
						Object toAppendObj = null;
						String key, toAppend = "";
						for(int j=0; j<(this.keys.size());j++)
						{
							key = (String)this.keys.get(j);
							// Missing or null values become empty fields. Present values must be
							// Strings, otherwise the cast throws and the write reports false.
							toAppendObj = (dataEntry.containsKey(key) ? dataEntry.get(key) : null);
							toAppend = (toAppendObj != null ? (String)toAppendObj : "");
							fileContent.append(this.quote(toAppend));
							if((j < (this.keys.size()-1)))
							{
								fileContent.append(this.delimiter);
							}
						}
						fileContent.append("\n");
						// The running size includes this row before the check, so a row is written
						// only if the total stays below the limit. Example: limit 1048576, size
						// 1048570 and a 10-character row give 1048580, which triggers a roll-over.
						fileSize += fileContent.toString().length();
						if(fileSize < this.maxFileSize)
						{
							logger.log(Level.FINEST,"Writing to file : {0}",fileContent.toString());
							bWriter.write(fileContent.toString());
						}
						else
						{
							if (bWriter != null)
							{
								bWriter.close();
							}
							if (fWriter != null)
							{
								 fWriter.close();
							}
							logger.log(Level.INFO,"File size exceeded. Closing current file and creating new file recursively");
							// The remaining rows, starting with the one that did not fit, go to a
							// new file through closeCurrentFile=true, and that call's result
							// becomes this call's result.
							ArrayList recursiveData = new ArrayList(data.subList(i, data.size()));
							isWriteComplete = this.write(recursiveData, true);
							// Pushes i past data.size() so the loop ends and the completion check
							// below is skipped.
							i = data.size()+1;
						}
					}
					// Reached only when every row fit into this file.
					if(i == data.size())
					{
						this.fileMap.put(new File(this.currentFileName).getName(),Long.toString(fileSize));
						isWriteComplete = true;
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while trying to write contents to CSV file : {0}",e.getMessage());
				e.printStackTrace();
				isWriteComplete = false;
			}
			finally
			{
				if (bWriter != null)
				{
					bWriter.close();
				}
				if (fWriter != null)
				{
					 fWriter.close();
				}
			}
		}
		else
		{
			logger.log(Level.INFO, "Cannot write to CSV file since initialization is incomplete");
		}
		return isWriteComplete;
	}
	
	public void setBaseFileName(String fileName) throws Exception
	{
		this.baseFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
	}
	
	public void setFilePath(String module, Long userId) throws Exception
	{
		// Falls back to the logged-in user and then to 1, so the path always has a user segment.
		if(userId == null)
		{
			logger.log(Level.INFO,"UserId not provided for constructing file path. Going to consider User Id of currently logged in user.");
			userId = ServiceDeskUtil.getInstance().getUserId();
			if(userId == null)
			{
				userId = new Long(1);
			}
		}
		// Appends to the existing path, so calling this twice nests the segments; module M with
		// user 5 gives .../Attachments/M/5.
		this.filePath = this.filePath + module + File.separator + userId;
	}
	
	public void setHeaders(ArrayList csvHeaders)
	{
		this.headers = csvHeaders;
		this.setHeaderContent();
	}
	
	public void setKeys(ArrayList csvMapKeys)
	{
		this.keys = csvMapKeys;
	}
	
	public void setMaxFileSize(long maxSize)
	{
		// Converts megabytes to bytes, so 2 becomes 2097152. Zero or a negative value leaves the
		// writer uninitialized.
		this.maxFileSize = (maxSize * 1024 * 1024);
	}
	public String getFilePath()
	{
		return this.filePath;
	}
	public HashMap getFileMap()
	{
		return this.fileMap;
	}
	
	/**
	 * The overloads pass a null user id (the current user) and -1 for the default size, and they
	 * reuse the headers as keys when no keys are given.
	 */
	public boolean  initializeObject(String fileName, String module, ArrayList csvHeaders)
	{
		return this.initializeObject(fileName, module, null, csvHeaders, csvHeaders, -1);
	}
	
	public boolean  initializeObject(String fileName, String module, ArrayList csvHeaders, ArrayList csvMapKeys)
	{
		return this.initializeObject(fileName, module, null, csvHeaders, csvMapKeys, -1);
	}
	
	public boolean  initializeObject(String fileName, String module, Long userId, ArrayList csvHeaders)
	{
		return this.initializeObject(fileName, module, userId, csvHeaders, csvHeaders, -1);
	}
	
	public boolean  initializeObject(String fileName, String module, Long userId, ArrayList csvHeaders, ArrayList csvMapKeys)
	{
		return this.initializeObject(fileName, module, userId, csvHeaders, csvMapKeys, -1);
	}
	
	/**
	 * Returns true when initialization failed and false on success. The order matters: the base
	 * name and path must be set before existing files are looked up and the first file name is
	 * built.
	 */
	public boolean  initializeObject(String fileName, String module, Long userId, ArrayList csvHeaders, ArrayList csvMapKeys, long maxSize)
	{
		boolean initializeError = false;
		try
		{
			this.setBaseFileName(fileName);
			this.setFilePath(module,userId);
			this.setHeaders(csvHeaders);
			this.setKeys(csvMapKeys);
			if(maxSize == -1)
			{
				// The default comes from the attachment size setting, read as megabytes; a
				// non-numeric value throws and marks initialization as failed.
				String defaultSize = ServiceDeskUtil.getInstance().getFileAttachmentSize();
				this.setMaxFileSize(Long.parseLong(defaultSize));
			}
			else
			{
				this.setMaxFileSize(maxSize);
			}
			if(this.resumeMode)
			{
				this.lookupExistingFiles();
			}
			this.setCurrentFileName();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while initializing CSV write object : {0}",e.getMessage());
			e.printStackTrace();
			initializeError = true;
		}
		return initializeError;
	}
	
	public boolean write(ArrayList data) throws Exception
	{
		return this.write(data,false);
	}

}
