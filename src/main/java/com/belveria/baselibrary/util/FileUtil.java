/*
 * Static helpers for the local file system: copying, moving, reading, writing and deleting files,
 * recursive directory copy, delete, size and file count, splitting path strings, and formatting
 * byte counts. Most copies stream bytes through small buffers, while copyFile(File, File, String)
 * and copyFileUsingFileChannels move data with FileChannel transfers. Several path-string
 * overloads check their argument with ValidateUtil.isEmpty and then call the File overload of the
 * same name, and copyDirectory and copyFile2 use copyFile(File, File) for each file. Failure
 * handling varies by method: some throw IOException, others catch errors and return false, null or
 * 0.
 */
package com.belveria.baselibrary.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class FileUtil {

	/**
	 * Shared scratch buffer; readFileBinary(InputStream) uses its own local buffer, since concurrent
	 * callers on different threads would write into the same array.
	 */
	protected static byte[] buf = new byte[1024];

    /**
     * Returns null unless the external storage state is exactly MEDIA_MOUNTED, so a read-only
     * mount also gives null.
     */
    public static String getSDCardPath() {
        // 判断sdcard是否存在
        boolean sdcardExist = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        String sdpath = null;
        if (sdcardExist) {
            sdpath = Environment.getExternalStorageDirectory().getPath();
        }
        return sdpath;
    }

    /**
     * Deletes any existing target, then copies the asset to targetName in 1 KiB chunks.
     * AssetManager.open throws IOException for a missing asset, and write errors propagate the
     * same way. The asset stream is closed whether or not the copy succeeds.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
	public static boolean copyAssetsFile(Context context, String assetsFileName, String targetName) throws IOException
    {
    	AssetManager am = context.getAssets();
    	InputStream in = am.open(assetsFileName);
    	
    	if (null == in)
    		return false;
    	
    	File target = new File(targetName);
    	if (target.exists())
    		target.delete();
    	
    	FileOutputStream out = null;
    	try {
    	out = new FileOutputStream(target);

    	byte[] buffer = new byte[1024];
    	int byteCount;

    	while ((byteCount = in.read(buffer)) != -1)
    		out.write(buffer, 0, byteCount);

    	out.flush();
    	} finally {
    		// The nested finally closes the input even if closing the output throws.
    		try {
    			if (out != null)
    				out.close();
    		} finally {
    			in.close();
    		}
    	}
    	return true;    	
    }

    /**
     * Extracts a zip asset into targetDir through ZipUtil.upZipStream. This method does not close
     * the asset stream itself.
     */
    public static boolean unzipAssetsFile(Context context, String assetsFileName, String targetDir) throws IOException
    {
    	String rootPath = targetDir;    	
    	
    	AssetManager am = context.getAssets();
    	InputStream in = am.open(assetsFileName);
    	
    	if (null == in)
    		return false;
    	
    	ZipUtil.upZipStream(in, rootPath, true);
    	
    	return true;    	
    }
    
	/**
	 * Copies sourceFile into targetDir, named targetFileName or, when that is null, the source's
	 * own name, and returns the target's absolute path or null. A missing source returns null
	 * before anything is created. A FileNotFoundException while opening, for example when
	 * targetDir is missing, is printed, and the method then falls through to the existence check
	 * at the end.
	 */
	public static String copyFile(File sourceFile, File targetDir, String targetFileName)
    {
    	if (!sourceFile.exists())
    		return null;
    	
    	targetFileName = targetFileName == null?sourceFile.getName():targetFileName;
    	File targetFile = new File(targetDir, targetFileName);
    	
    	FileInputStream fi =null;
    	FileOutputStream fo =null;
    	try {
            fi = new FileInputStream(sourceFile);
            fo=new FileOutputStream(targetFile);
            FileChannel in = fi.getChannel();//得到对应的文件通道   
            FileChannel out = fo.getChannel();//得到对应的文件通道   
            try {
            	// Slice size. On the last pass it shrinks to the remainder, so a 5 MiB file moves
            	// as 2 MiB, 2 MiB, then 1 MiB.
            	int maxCount = (2 * 1024 * 1024); //设置缓冲区大小   
                while(in.position() != in.size()) 
                {
                if((in.size() - in.position()) < maxCount) 
                {
                maxCount = (int)(in.size() - in.position());   
                }
                in.transferTo(in.position(), maxCount, out);//连接两个通道，并且从in通道读取，然后写入out通道   
                // transferTo does not change the source channel's position, so it is advanced here
                // by hand. Without this the loop never reaches in.size().
                in.position(in.position() + maxCount);
                }
            } catch (IOException e) {   
                e.printStackTrace();   
                return null;
            } finally {
            	// The channels are closed here and their streams again in the outer finally. Close
            	// errors are ignored at both levels.
            	if (null != in)
					try {
						in.close();
					} catch (IOException e) {
					}
            	if (null != out)
					try {
						out.close();
					} catch (IOException e) {
					}
			}
		} catch (FileNotFoundException e) {   
            e.printStackTrace();   
        } finally {
        	if (null != fo) {
					try {
						fo.flush();
						fo.close();
					} catch (IOException e) {
					}
			} 
            if (null != fi) {
				try {
					fi.close();
				} catch (IOException e) {
				}
			}
        }	

    	// Success is judged by the target existing; an I/O error during the transfer returns null
    	// above.
    	if (targetFile.exists())
    		return targetFile.getAbsolutePath();
    	else
    		return null;
    }
	
	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory. A null from
	 * listFiles is treated like an empty folder. A path that is neither a file nor a directory is
	 * left alone, and no failure is reported.
	 */
	public static void delete(File file) {  
	    if (file.isFile()) {  
	        file.delete();  
	        return;  
	    }  
	    if (file.isDirectory()) {  
	        File[] childFiles = file.listFiles();  
	        if (childFiles == null || childFiles.length == 0) {  
	            file.delete();  
	            return;  
	        }  
	        for (int i = 0; i < childFiles.length; i++) {  
	            delete(childFiles[i]);  
	        }  
	        file.delete();  
	    }  
	}
	
	/** 
	 * 获取文件后缀名，不带.
	 * @param fileName
	 * @return
	 */
	public static String getFileSuffix(String fileName){
		// Splits at the last dot anywhere in the string: "a.tar.gz" gives "gz", "a." gives "", and
		// "dir.v1/readme" gives "v1/readme". Null input, or a name with no dot, gives "".
		String suffix = "";
		if (fileName != null) {
			int idx = fileName.lastIndexOf(".");
			if (-1 != idx) {
				suffix = fileName.substring(idx + 1);
			}
		} 
		
		return suffix;
	}
	
	/** 
	 * 获取文件名，不带后缀
	 * @param fileName
	 * @return
	 */
	public static String getFileNameWithoutSuffix(String fileName){
		String prefix = "";
		if (fileName != null) {
			// Strips the directory first so dots in folder names are ignored: "/x/a.b.txt" becomes
			// "a.b.txt" and then "a.b". A name with no dot yields "", not the name.
			fileName = getFileName(fileName);
			int idx = fileName.lastIndexOf(".");
			if (-1 != idx) {
				prefix = fileName.substring(0, idx);
			}
		} 
		
		return prefix;
	}
	/** 
     * 获取路径中的文件名(包括后缀名)
     * @param pathAndFileName  
     * @return 
     */  
    public static String getFileName(String pathAndFileName){  
         
        // Only '/' counts as a separator, and a null argument throws NullPointerException.
        // "dir/a.txt" gives "a.txt", and "dir/" gives "".
        int start=pathAndFileName.lastIndexOf("/");  
           
        if(start >= 0){  
            return pathAndFileName.substring(start+1, pathAndFileName.length());  
        }  
           
        return pathAndFileName;  
         
    }  
      
    /**
     * Replaces the file's contents using the platform default charset. Exceptions propagate to the
     * caller.
     */
    public static void writeFile(String content, String filename)  
    		  throws IOException {
    	// 创建FileWriter对象，用来写入字符流   
    	FileWriter fw = new FileWriter(filename);// 所要写入内容的文件   
    	// 将缓冲对文件的输出   
    	BufferedWriter bw = new BufferedWriter(fw);   
    	// 写入文件   
    	bw.write(content);   
    	// 关闭   
    	bw.close();  
    }
    /**
     * Appends "\r\n" after every line, including the last, so "a\nb" comes back as "a\r\nb\r\n"
     * and an empty file as "". Decodes with the default charset.
     */
    public static String readFile(String filename) throws IOException  
    { 
    	File file=new File(filename);  
    	StringBuffer stringBuffer = new StringBuffer(); 
    	BufferedReader bw = new BufferedReader(new FileReader(file));
    	String tmp ="";
    	while ((tmp = bw.readLine()) != null) { 
    		stringBuffer.append(tmp);
    		stringBuffer.append("\r\n");
    	}
    	bw.close();  
    
       return stringBuffer.toString();  
    }  
    /** 
     * 获取当前工程路径 
     * @return String 
     */  
    public static String getCurrentWorkingDirectory(){  
       // The absolute path of "." ends with a separator and a ".", so cutting at the last
       // separator drops it: "/data/app/." becomes "/data/app".
       File file = new File(".");  
       String sep = File.separator;  
       int lastSlash = file.getAbsolutePath().lastIndexOf(sep);  
       String win_path = file.getAbsolutePath().substring(0,lastSlash);  
       return win_path;  
    } 
    
    /**
     * Returns File.list(): null when path is not a readable directory, otherwise bare names in no
     * guaranteed order.
     */
    public static String[] getAllFileNames(String path){
    	File file=new File(path);  
    	return file.list();  
    }
    /**
     * Moves a file by copying it to dir + "/" + newName in 5 KiB chunks and then deleting the
     * source; an existing file of that name is overwritten. Returns false and changes nothing
     * unless oldPath is an existing file and dir an existing directory. Copy errors propagate and
     * skip the delete. The result is true even if the final delete fails.
     */
    public static boolean moveFile(String oldPath, String dir, String newName) throws IOException {  
    	File oldFile=new File(oldPath);  
    	File movedFileToDir=new File(dir);
    	if(oldFile.exists() && oldFile.isFile()  && movedFileToDir.exists() && movedFileToDir.isDirectory()) {
    		FileInputStream oldFileIn=new FileInputStream(oldPath);
    		try {
    		FileOutputStream moveFileOut=new FileOutputStream(dir +"/" + newName);  
    		try {
    		byte[] buf = new byte[5120];  
    		int len=0;  
    		while(( len = oldFileIn.read(buf)) != -1) {  
    			moveFileOut.write(buf,0,len);  
    		}  
    		moveFileOut.flush();  
    		} finally {
    		moveFileOut.close();  
    		}
    		} finally {
    		oldFileIn.close();  
    		}
    		oldFile.delete();  
    		return true;  
   }else{ 	   
    	return false;  
   }
 } 
    
    /**
     * Runs the same checks and chunked copy as moveFile but leaves the source in place. The target
     * is dest + "/" + fileName.
     */
    public static boolean copyFile(String src, String dest, String fileName) throws IOException{
    	File srcFile=new File(src);  
    	File destPath=new File(dest);
    	if(srcFile.exists() && srcFile.isFile() && destPath.exists() && destPath.isDirectory()) {
	    	FileInputStream srcFileIn=new FileInputStream(src);  
	    	try {
	    	FileOutputStream destFileOut=new FileOutputStream(dest+"/"+fileName);  
	    	try {
	    	byte[] buf = new byte[5120];  
	    	int len=0;  
	    	while(( len = srcFileIn.read(buf)) != -1) {  
	    		destFileOut.write(buf,0,len);  
	    	}  
	    	destFileOut.flush();  
	    	} finally {
	    	destFileOut.close();  
	    	}
	    	} finally {
	    	srcFileIn.close();    
	    	}
	    	return true;
    	}else{
    		return false;
    	}
    }	
    
    /**  
     * 读取字符文件到bytes  
     * @param filename 文件名  
     * @return  
     */  
    public static String readFileAsString(String filename) throws Exception {   
        // Decodes the bytes with the platform default charset.
        return new String(readFileBinary(filename));   
    }
    
    /**  
     * 读取字符文件到bytes  
     * @param filename 文件名  
     * @return  
     */  
    public static String readFileAsString(String filename, String encode) throws Exception {   
        // encode is a charset name; an unknown one throws UnsupportedEncodingException.
        return new String(readFileBinary(filename), encode);   
    }   
    
    /**  
     * 读取字符文件到bytes  
     * @param in 文件输入流  
     * @return  
     */  
    public static String readFileAsString(InputStream in) throws Exception {   
        // The caller's stream is read to the end and closed by readFileBinary.
        return new String(readFileBinary(in));  
    }   
    
    
    /**  
     * 读取二进制文件到bytes  
     * @param filename 文件名  
     * @return  
     */  
    public static byte[] readFileBinary(String filename) throws Exception{   
        // The stream opened here is closed inside readFileBinary(InputStream), which closes its
        // buffered wrapper and with it this stream.
        FileInputStream in = new FileInputStream(filename);   
        return readFileBinary(in);   
    }   
    
    /**  
     * 读取二进制流  
     * @param in 文件输入流  
     * @return  
     */  
    public static byte[] readFileBinary(InputStream in) throws IOException{   
        // Reads until end of stream, then closes in, so callers cannot reuse it. The output buffer
        // starts at 10 KiB and grows as needed.
        BufferedInputStream bufin = new BufferedInputStream(in);   
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);   
        byte[] buf = new byte[1024];
        int buffsize = 0;   
        while ((buffsize = bufin.read(buf)) >= 0) {   
            baos.write(buf, 0, buffsize);   
        }   
        bufin.close();   
        return baos.toByteArray();   
    }   
    
    /**
     * Overwrites the file in the default charset. Returns true or throws, never false.
     */
    public static boolean writeFileString(String filename, String content) throws IOException{   
        FileWriter fo = new FileWriter(filename);   
        fo.write(content);   
        fo.close();
        return true;   
    }  
    
    /**
     * Same as the overload above, but encodes with the named charset through OutputStreamWriter.
     */
    public static boolean writeFileString(String filename, String content, String encode) throws IOException{   
        FileOutputStream fout = new FileOutputStream(filename);
        OutputStreamWriter out = new OutputStreamWriter(fout, encode);
        out.write(content);   
        out.close();
        return true;   
    }  
    	
    /**
     * Writes the whole array, replacing any existing file. Returns true or throws.
     */
    public static boolean writeFileBinary(String filename, byte[] contents) throws IOException{   
        FileOutputStream fo = new FileOutputStream(filename);   
        fo.write(contents);   
        fo.close();   
        return true;   
    }  
    
    /**  
     * 获取系统文件分隔符  
     * */  
    public static String getSystemSeparator(){   
        // On Android and other Unix-like systems this is "/".
        return System.getProperty("file.separator");   
    }  
    
    /**  
     * 得到文件路径，不包括文件名  
     * @param filePathAndName  
     * @return  
     */  
    public static String getFilePath(String filePathAndName)
    {
        // Cuts at the last system separator: "a/b/c.txt" gives "a/b", "c.txt" gives "", and "a/b/"
        // gives "a/b". The write methods use this to find the folder they must create.
        int pos=filePathAndName.lastIndexOf(getSystemSeparator());   
        if ( pos == -1 )   
            return "";
        else
            return filePathAndName.substring(0, pos);   
    }
    
	public static boolean isExists(File file){
		if(file == null)
			return false;
		
		return file.exists();
	}
    
    /**
     * Any exception from building or probing the File, such as a SecurityException from exists(),
     * also yields false.
     */
    public static boolean isExists(String strFile){
		if(ValidateUtil.isEmpty(strFile))
			return false;
		
		try 
		{
			File file = new File(strFile);
			return file.exists();
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
    
    public static boolean isDirectory(String strFile){
		if(ValidateUtil.isEmpty(strFile))
			return false;
		
		File file = null;
		try
		{
			file = new File(strFile);
		}
		catch(Exception e)
		{
			return false;
		}
		return isDirectory(file);
	}
	
	public static boolean isDirectory(File file){
		if(file == null)
			return false;
		
		if(!file.exists())
			return false;
		
		return file.isDirectory();
	}
    
    /**
     * Returns bare entry names, or null for an empty argument, a missing path or a plain file.
     */
    public static String[] getDirectoryList(String strdir){
		if(ValidateUtil.isEmpty(strdir))
			return null;
		
		File file = new File(strdir);
		if(file.exists() && file.isDirectory())
			return file.list();
		
		return null;
	}
    
 // 复制文件夹  
    public static boolean copyDirectory(File srcDir, String destDirName)
    {  
        // Recursively copies srcDir's tree into destDirName, creating destination folders as
        // needed. It returns false at the first file or subfolder that fails, and anything already
        // copied stays in place. An unreadable directory, whose listFiles returns null, raises an
        // exception that the catch below turns into false.
        if(srcDir == null || !srcDir.isDirectory())
        	return false;
        
        try{
        	// 目标目录  
	        File destDir = new File(destDirName);  
	        if (!destDir.exists())  
	            destDir.mkdirs();  
	        
	        File[] files = srcDir.listFiles();
	        String tmpdestDir = "";
	        for (File file : files) {  
	            if (file.isDirectory()) { 
	            	tmpdestDir = destDirName + getSystemSeparator() + file.getName();
	                if (!copyDirectory(file, tmpdestDir))
	                	return false;
	            } else {
	                File destFile = new File(destDir, file.getName());
	                if (!copyFile(file, destFile))
	                	return false;
	            }  
	        }  
        }catch(Exception ex){
        	return false;
        }
        
        return true;  
    }  
    
    public static boolean deleteDirectory(String strdir, String[] exceptDir)
    {  
        if(ValidateUtil.isEmpty(strdir))
        	return false;
        
        return deleteDirectory(new File(strdir), exceptDir);
    }
    
    /**
     * Deletes dir and its contents, but keeps any subdirectory, at any depth, whose name exactly
     * equals an exceptDir entry. Files are deleted even when their name is listed. With exceptDir
     * {"cache"} and the tree root/{a.txt, cache/x, sub/cache/y}, a.txt goes, both cache folders
     * stay, and sub and root survive because they are not empty. A true result means only that no
     * exception was thrown.
     */
    public static boolean deleteDirectory(File dir, String[] exceptDir)
    {  
        if(dir == null || !dir.isDirectory())
        	return false;
        
        try{
        	File[] files = dir.listFiles();
        	if(exceptDir != null && exceptDir.length > 0){
        		int filelen = files.length;
        		for(int i=0;i<filelen;i++) {
	                if (files[i].isDirectory()) {
	                	String fileName = files[i].getName();
	                	boolean isExcept = false;
	                	for(int j=0;j<exceptDir.length;j++){
		                	if(exceptDir[j].equals(fileName)){
		                		isExcept = true;
		                		break;
		                	}
	                	}
	                	if(isExcept) continue;
	                	deleteDirectory(files[i], exceptDir);
	                } else {
	                    files[i].delete();
	                }
        		}
        	}
        	else{
        		for (File file : files) {  
	            if (file.isDirectory()) {
	            	deleteDirectory(file, exceptDir);
	            } else {  
	                file.delete();  
	            }  
        		}  
        	}
	        dir.delete();      
        }catch(Exception ex){
        	return false;
        }
        
        return true;
    }
    
    public static boolean isFile(String strFile){
		if(ValidateUtil.isEmpty(strFile))
			return false;
		
		File file = null;
		try
		{
			file = new File(strFile);
		}
		catch(Exception e)
		{
			return false;
		}
		return isFile(file);
	}
	
	public static boolean isFile(File file){
		if(file == null)
			return false;
		
		if(!file.exists())
			return false;
		
		return file.isFile();
	}

    /**
     * Copies src to dest in 5 KiB chunks, replacing dest. Returns false for a null dest, for a src
     * that is not an existing file, or on any exception, such as a missing parent folder of dest.
     * The nested finally blocks close the output before the input.
     */
    public static boolean copyFile(File src, File dest)
    {
    	if(isFile(src) && dest != null)
        {
    		try{
    			FileInputStream srcFile=new FileInputStream(src);  
    			try {
            	FileOutputStream destFile=new FileOutputStream(dest);  
            	try {
            	byte[] buf = new byte[5120];  
            	int len=0;  
            	while(( len = srcFile.read(buf)) != -1) {  
            		destFile.write(buf,0,len);  
            	}  
            	destFile.flush();
            	} finally {
            	destFile.close();
            	}
    			} finally {
            	srcFile.close();   
    			}
            	return true;
    		}catch(Exception ex){
    			return false;
    		}    
        }
        else
            return false;
    }
    
    /**
     * Empty paths, as judged by ValidateUtil.isEmpty, return false before any File is built.
     */
    public static boolean copyFile(String src, String dest)
    {
    	if(ValidateUtil.isEmpty(src) || ValidateUtil.isEmpty(dest))
    		return false;

    	return copyFile(new File(src), new File(dest));
    }

    //自己完全控制文件夹
    public static boolean copyFile2(String src, String dest, String fileName)
    {
    	// Copies src to dest/fileName after creating the dest folder chain. Among the single-file
    	// copies here, it is the only one that creates the destination directory.
    	if(ValidateUtil.isEmpty(src) 
    			|| ValidateUtil.isEmpty(dest) 
    			|| ValidateUtil.isEmpty(fileName)) 
    		return false;
    	
    	File pthFile  = new File(src);
    	if(!pthFile.exists() || !pthFile.isFile()) 
    		return false;
    	
    	if(!ValidateUtil.isEmpty(dest))
        {
            File file = new File(dest);
            if(!file.exists())
                file.mkdirs();
        }
        
        String strpath = dest;              
        if((dest.lastIndexOf(FileUtil.getSystemSeparator())) != dest.length())
        	strpath = dest + FileUtil.getSystemSeparator();
        
        return copyFile(pthFile, new File(strpath + fileName));

    }
    
    /**
     * Returns false for an empty path, a missing file, or a failed delete, such as a non-empty
     * directory.
     */
    public static boolean deleteFile(String strFile)
    {    
        if(ValidateUtil.isEmpty(strFile))   
        	return false;
        
        File file = new File(strFile);           
        if(!file.exists())
            return false;
        
        return file.delete();
    }
    
    /**
     * Reads the file one byte at a time into an array sized by available(), then decodes it with
     * the default charset. Returns null if the path is not an existing file or on IOException.
     */
    public static String read(String file_path){  
	    StringBuilder file_data;  
	    if(!isFile(file_path))return null;  
	    try  
	    {  
	        FileInputStream fis = new FileInputStream(file_path);  
	        try {
	        int file_bytes = fis.available();  
	        byte[] tempbytes = new byte[file_bytes];  
	        int temp_byte = 0;  
	        int index = 0;  
	        while(true)  
	        {  
	            if((temp_byte = fis.read()) == -1)  
	                break;  
	            tempbytes[index] = (byte) temp_byte;  
	            index++;  
	        }  
	        file_data = new StringBuilder(new String(tempbytes));  
	        } finally {
	        fis.close();  
	        }
	    }  
	    catch(IOException ioe)  
	    {  
	        return null;  
	    }  
	    return file_data.toString();  
	}
    
    /**
     * Creates the parent folders, writes bits to strFile, and returns the resulting length, for
     * example 3 for a three-byte array. An empty path or any exception returns 0, which looks the
     * same as writing an empty array.
     */
    public static long writeBytesReturnSize(String strFile, byte[] bits)
    {
    	long size = 0;
		if(ValidateUtil.isEmpty(strFile) )
    		return size;
    	try{
    		String strpath = getFilePath(strFile);
        	File file = new File(strpath);
        	if(!file.exists())
        	{
        		file.mkdirs();
        	}
        	file = new File(strFile);
        	synchronized(file) {
	    		FileOutputStream fos = new FileOutputStream(strFile);    		
	    		fos.write(bits);
	    		fos.flush();
	    		fos.close();
        	}
    		file = new File(strFile);
    		size = file.length();
    	}
    	catch(Exception ex)
    	{
    	}
    	
    	return size;
    	
    }

    /**
     * Follows the same steps as writeBytesReturnSize but returns true or false instead of the
     * length. A null bits array ends in an exception and false.
     */
    public static boolean writeBytes(String strFile, byte[] bits)
    {
    	if(ValidateUtil.isEmpty(strFile) )
    		return false;
    	try{
    		String strpath = getFilePath(strFile);
        	File file = new File(strpath);
        	if(!file.exists())
        	{
        		file.mkdirs();
        	}
        	file = new File(strFile);
        	synchronized(file) {
	    		FileOutputStream fos = new FileOutputStream(strFile);    		
	    		fos.write(bits);
	    		fos.flush();
	    		fos.close();
        	}
    	}
    	catch(Exception ex)
    	{
    		return false;
    	}
    	
    	return true;
    	
    }
    
    /**
     * Encodes strData with the platform default charset through getBytes. A null strData ends in
     * an exception and false.
     */
    public static boolean write(String strFile, String strData)
    {
    	if(ValidateUtil.isEmpty(strFile) )
    		return false;
    	try{
    		String strpath = getFilePath(strFile);
        	File file = new File(strpath);
        	if(!file.exists())
        	{
        		file.mkdirs();
        	}
        	file = new File(strFile);
        	synchronized(file) {
	    		FileOutputStream fos = new FileOutputStream(strFile);    		
	    		fos.write(strData.getBytes());
	    		fos.flush();
	    		fos.close();
        	}
    	}
    	catch(Exception ex)
    	{
    		return false;
    	}
    	
    	return true;
    	
    }

    /**
     * Writes through FileWriter in the default charset after creating the parent folders. Any
     * exception returns false.
     */
    public static boolean writeString(String strFile, String strData)
    {
    	if(ValidateUtil.isEmpty(strFile) )
    		return false;
    	
    	try{
    		String strpath = getFilePath(strFile);
        	File file = new File(strpath);
        	if(!file.exists())
        	{
        		file.mkdirs();
        	}
				
        	file = new File(strFile);
        	FileWriter mFileWriter = new FileWriter(file);  
        	mFileWriter.write(strData);        	
        	mFileWriter.close();
    	}
    	catch(Exception ex)
    	{
    		return false;
    	}
    	return true;
    }
    
    /** 
     * 取得文件大小 
     * 
     * @param f 
     * @return 
     * @throws Exception 
     */  
    public static long getFileSize(File f) throws Exception {  
        // Uses available() on a fresh stream, which for a regular local file normally equals its
        // byte count. If the file is missing, it is created empty as a side effect, a message is
        // printed, and 0 is returned. createNewFile throws if the parent folder does not exist.
        long size = 0;  
        if (f.exists()) {  
            FileInputStream fis = null;  
            fis = new FileInputStream(f);  
            try {
            size = fis.available();  
            } finally {
            	fis.close();
            }
        } else {  
            f.createNewFile();  
            System.out.println("文件不存在");  
        }  
        return size;  
    }  
  
    /** 
     * 取得文件夹大小 
     *  
     * @param f 
     * @return 
     * @throws Exception 
     */  
    public static long getFileSizes(File f) throws Exception {  
        // Sums File.length() of every regular file below f, recursively; directory entries add
        // nothing themselves. An unreadable directory or a plain-file f contributes 0, because the
        // loop checks for a null listFiles result.
        long size = 0;  
        File flist[] = f.listFiles();  
        for (int i = 0; flist != null && i < flist.length; i++) {  
            if (flist[i].isDirectory()) {  
                size = size + getFileSizes(flist[i]);  
            } else {  
                size = size + flist[i].length();  
            }  
        }  
        return size;  
    }  
  
    /** 
     * 转换文件大小 
     *  
     * @param fileS 
     * @return 
     */  
    public static String FormetFileSize(long fileS) {  
        // Divides by powers of 1024 and formats with two decimals: 512 gives "512.00B", 1536 gives
        // "1.50K", and 5000000 gives 4.768… and so "4.77M". Zero is handled separately because
        // "#.00" would render it as ".00". Negative sizes fall into the bytes branch.
        DecimalFormat df = new DecimalFormat("#.00");  
        String fileSizeString = "";  
        if (fileS == 0) { 
        	fileSizeString = "0B";  
        }
		else if (fileS < 1024)
        {   
            fileSizeString = df.format((double) fileS) + "B";  
        } 
        else if (fileS < 1048576)
        {   
            fileSizeString = df.format((double) fileS / 1024) + "K";  
        }
        else if (fileS < 1073741824)
        {   
            fileSizeString = df.format((double) fileS / 1048576) + "M";  
        } 
        else
        {   
            fileSizeString = df.format((double) fileS / 1073741824) + "G";  
        }  
        return fileSizeString;  
    }  
    
    /** 
     * 取得文件夹文件个数 
     *  
     * @param f 
     * @return 
     */  
    public static long getlist(File f) {  
        // Every entry counts once, and each subdirectory then adds its own count minus one to
        // remove itself. For a.txt plus a folder s holding two files, the count is 2 + 2 − 1 = 3,
        // and an empty subfolder adds 0 in total. f must be a readable directory, because the
        // length of listFiles is read directly.
        long size = 0;  
        File flist[] = f.listFiles();  
        size = flist.length;  
        for (int i = 0; i < flist.length; i++) {  
            if (flist[i].isDirectory()) {  
                size = size + getlist(flist[i]);  
                size--;  
            }  
        }  
        return size;  
    }
    
    /**
     * Copies the whole source into dest, replacing it, with one FileChannel.transferFrom of the
     * source's size. The finally block closes the input channel and then the output channel.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
	public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
        	inputChannel = new FileInputStream(source).getChannel();
        	outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null)
                inputChannel.close();
            if (outputChannel != null)
                outputChannel.close();
        }
    }
}
