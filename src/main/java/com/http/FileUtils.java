/*
 * Static helpers for local files: MD5 hashing, size lookup, path and name splitting, wildcard
 * search, file creation, copying, gzip packing and unpacking, and deletion. There are no fields,
 * so no state is shared between calls, and each method opens and closes its own streams. Most
 * failures are printed and turned into false, null or 0 instead of being thrown. The copy and gzip
 * methods call createDirs on a '/'-separated target before opening output. The pattern deletes
 * build on findFiles, which turns a * and ? wildcard into a regex for filePattern or
 * filePatternAll, and deleteDir and deleteAllFiles call each other to remove a tree.
 */
package com.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtils
{

	/**
	 * Each byte becomes two lowercase hex digits, so the text is twice the array's length, and a
	 * null array gives "". Example: {10, -1} gives "0a" for 10 and "ff" for -1 (255 once masked),
	 * so the result is "0aff".
	 */
	public static String byte2hex ( byte[] b )  throws Exception
	{
        StringBuilder sb = new StringBuilder();

        String tmp = null;
        for ( int n = 0; b != null && n < b.length; n++ )
        {
        	//  将每个字节与0xFF进行与运算，再借助Integer转化为16进制
        	tmp = Integer.toHexString(b[n] & 0XFF);
        	
        	// Integer.toHexString drops leading zeros, so values 0 to 15 need this pad to keep
        	// every byte at two characters.
        	if ( tmp.length() == 1 )
                sb.append( "0" );
            sb.append( tmp );
        }
        
        return sb.toString( );
    }
	
	/**
     * 计算文件的md5值
     * @param file 文件
     * @return md5值或null
     */
    public static String getFileMD5(File file)
    {
    	if ( file == null )  return null;
    	// A directory and a missing path both fail isFile, so they return null just as a read
    	// error does.
    	if ( !file.isFile( ) )
    	{
    		return null;
    	}
    	FileInputStream fis = null;
        try
        {
            // The file is streamed through the digest 1024 bytes at a time, so memory use does not
            // grow with file size; the 16-byte MD5 comes back as 32 hex characters from byte2hex.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = fis.read(buffer, 0, 1024)) != -1)
            {
                // Only the first length bytes of the buffer hold fresh data after a short read, so
                // the update is bounded by length and not by the buffer size.
                digest.update(buffer, 0, length);
            }
            
            return byte2hex( digest.digest( ) );
        }
        catch (Exception e)
        {
            System.out.println("{FileUtils} [getFileMD5] error : " + e);
            return null;
        }
        finally
        {
            // fis is still null if opening failed, so close is only tried on a stream that was
            // opened.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e)
                {
                	System.out.println("{FileUtils} [getFileMD5] FileInputStream close error : " + e);
                }
            }
        }
    }
    
    /**
     * 获取文件大小(不存在返回0)
     * @param file
     */
    public static long getFileSize( File file )
    {
    	// A directory or a missing path gives 0, the same as an empty file, so the result alone
    	// cannot tell them apart.
    	if ( !file.isFile( ) )	return 0;
    	
    	return file.length( );
    }
    
    /**
     * 获取文件大小(不存在返回0)
     * @param path
     */
    public static long getFileSize( String path )
    {
    	long len = 0;
    	
    	File file = new File( path );
    	// pathIsExist is false for "", so an empty path gives 0, and the isFile check keeps
    	// directories at 0.
    	if ( pathIsExist( path ) && file.isFile( ) )
    	{
    		len = file.length( );
    	}
    	return len;
    }
    
    
    /**
     * 解析出文件所在的文件夹名称和文件名
     */
    public static String[] parseFilePathAndName( String filePath )
    {
    	if ( filePath == null || "".equals( filePath ) )	return null;
    	String[] path = new String[ 2 ];
    	// A forward slash wins whenever one is present, and the backslash is searched only when
    	// there is none. Example: "a\\b/c.txt" splits at '/' into "a\\b" and "c.txt", while
    	// "d\\e.txt" gives "d" and "e.txt".
    	int pos = filePath.lastIndexOf( "/" );
    	if ( pos == -1 )
    	{
    		pos = filePath.lastIndexOf( "\\" );
    	}
    	// 没有分隔符时文件夹为空，文件名为整个路径
    	path[ 0 ] = pos == -1 ? "" : filePath.substring( 0, pos );
    	// When pos is -1, pos + 1 is 0 and the whole string becomes the name; a trailing
    	// separator, as in "dir/", gives an empty name.
    	path[ 1 ] = filePath.substring( pos + 1 );
    	return path;
    }
    
    /**
     * 解析远程文件名，返回String数组
     * @param fileName
     */
    public static String[] parseFileName( String fileName )
	{
		if( fileName == null || "".equals( fileName ) ) 
			return null;
		// Only one leading slash is stripped, and slashes further in stay part of the base name.
		if( fileName.startsWith( "/" ) )		fileName = fileName.substring( 1 );
		
		String[] names = new String [2];
		// The split is at the last dot, so "/a/b.tar.gz" yields "a/b.tar" and "gz". ".bashrc"
		// yields "" and "bashrc".
		int pos = fileName.lastIndexOf( "." );
		if( pos == -1 )
		{
			names[ 0 ] = fileName;
			names[ 1 ] = "";
		}
		else
		{
			names[ 0 ] = fileName.substring( 0, pos );
			names[ 1 ] = fileName.substring( pos + 1 );
		}
		return names;
	}
    
    
    /**搜索文件
     * @param dirPath	查找的文件目录
	 * @param fileName	查找的文件名格式（支持通配符 * 和 ? ）
	 * @param recursionSearch 是否递归查找
	 */
	public static List<File> findFiles( String dirPath, String fileName, boolean recursionSearch )
	{
		// A null, empty or missing dirPath gives null, not an empty list, so callers must check
		// before iterating.
		if( !pathIsExist( dirPath ) )	
			return null;
		
		File dirFile = new File( dirPath );
		//正则表达(注意顺序)
        // Every other character matches itself: * any run of characters, ? exactly one.
        Pattern p = Pattern.compile("^" +
             Pattern.quote(fileName==null ? "*" : fileName)
             .replace("*", "\\E.*\\Q")
             .replace("?", "\\E.\\Q") + "$");
        
        // Example: "*.log" is quoted as \Q*.log\E and rewritten to ^\Q\E.*\Q.log\E$, which matches
        // "app.log" but not "app.log.1"; a null fileName becomes "*" and matches every name. The
        // recursive branch walks every subdirectory, while filePattern checks direct children
        // only.
        if( recursionSearch )	return filePatternAll( dirFile, p );
        
        return filePattern( dirFile, p );
	}
	
	/**
	 * Keeps the direct children of dirFile that are regular files whose whole name matches p,
	 * skipping subdirectories. It gives null when dirFile is missing, is not a directory or cannot
	 * be listed, and an empty list when nothing matches.
	 */
	public static List<File> filePattern(File dirFile, Pattern p )
	{
		//模式匹配
        List<File> files = null;
        if ( dirFile == null || !dirFile.exists() || !dirFile.isDirectory( ) )
        {
           return files;
        }
        File[] dirFiles = dirFile.listFiles();
        if ( dirFiles == null )
        {
     	   return files;
        }
        files = new ArrayList<File>();
        for ( File file : dirFiles )
        {
           if ( !file.isFile( ) )	continue;
           if ( p.matcher(file.getName()).matches() )
           {
        	   files.add(file);
           }
        }
        return files;
        
	}
	
	/**
	 * Walks file and everything beneath it depth-first and collects the matching regular files;
	 * directory names are never tested against p. A file that does not match yields null, not an
	 * empty list, which is why the loop checks fileTemp before addAll, while a directory yields a
	 * list that may be empty.
	 */
	public static List<File> filePatternAll(File file, Pattern p )
	{
		List<File> files = null;
        if (file == null || !file.exists())
        {
           return null;
        }
        if (file.isFile())
        {
           if ( p.matcher(file.getName()).matches() )
           {
        	   files = new ArrayList<File>();
        	   files.add(file);
        	   return files;
           }
        }
        else if (file.isDirectory())
        {
           File[] children = file.listFiles();
           if (children != null)
           {
        	   files = new ArrayList<File>();
               for (File child : children)
               {
                  List<File> fileTemp = filePatternAll(child, p);
                  if( fileTemp != null )
                	  files.addAll( fileTemp );
               }
           }
        }
        return files;
	}

    /**
     * True for an existing file or directory; null and "" return false before any File is built.
     */
    public static boolean pathIsExist( String path )
    {
    	if( path == null || "".equals( path ) )		return false;
    	
		File dir = new File( path );
		return dir.exists( );
    }
    
    /**
     * Takes a file path and makes sure its parent directory exists, splitting only at the last
     * '/'. It returns true when the parent already exists or mkdirs creates it. A path with no '/'
     * makes substring(0, -1) throw, which is caught and gives false, so copy and gzip targets must
     * contain '/'.
     */
    public static boolean createDirs( String filePath )
	{
		try
    	{
        	if( filePath == null || "".equals( filePath ) )	return false;
        	int pos = filePath.lastIndexOf( "/" );		//分隔符,只用/
        	String dir = filePath.substring( 0, pos );
        	File file = new File( dir );
        	if( file.exists( ) )	return true;
        	return file.mkdirs( );		//单目录用mkdir( ),多级用mkdirs( )
        }
    	catch( Exception e )
    	{
    		System.out.println("{FileUtils} [createDirs] error : " + e);
    		return false;
    	}
	}
    
    /**
     * 创建文件
     * @param filePath
     */
    public static boolean createFile( String filePath )
    {
    	try
    	{
    		if( filePath == null || "".equals( filePath ) )	return false;
    		int pos = filePath.lastIndexOf( "/" );		//分隔符,只用/
    		// pos > 0 skips mkdirs both for a bare name and for a single leading slash such as
    		// "/x", where the parent part would be empty.
    		if( pos > 0 )
    		{
    			String dir = filePath.substring( 0, pos );
    			new File( dir ).mkdirs( );
    		}
			File file = new File( filePath );
			if( !file.exists( ) )	
			{
				file.createNewFile( );
			}
			// The result checks existence, not whether createNewFile made a new file, so a file or
			// directory already at filePath gives true.
			return file.exists( );
		}
		catch( Exception e )
		{
			System.out.println("{FileUtils} [createFile] error : " + e);
		}
		return false;
    }
    
    /**
     * 创建文件并写入给定内容(参数)
     * @param filePath 文件路径
     * @param fileContent 写入内容
     */
    public static boolean createFile( String filePath, String fileContent )
    {
    	FileWriter fw = null;
    	try
    	{
    		if( filePath == null )	return false;
    		if ( "".equals( filePath ) )	return false;
    		
    		int pos = filePath.lastIndexOf( "/" );		//分隔符,只用/
    		if( pos > 0 )
    		{
    			String dir = filePath.substring( 0, pos );
    			new File( dir ).mkdirs( );
    		}
			File file = new File( filePath );
			if( !file.exists( ) )	
			{
				file.createNewFile( );
			}
			boolean result = file.exists( );
			
			// 写入内容
			if( fileContent != null && result )
			{
				// FileWriter truncates an existing file and encodes with the platform default
				// charset. Content is written only once the file exists, and a null fileContent
				// only creates the file.
				fw = new FileWriter( file );
				fw.write( fileContent );
			}
			return result;
		}
		catch( Exception e )
		{
			System.out.println("{FileUtils} [createFile] error : " + e);
		}
		finally
		{
			if( fw != null )
			{
				try
				{
					fw.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [createFile] FileWriter close error : " + e );
				}
			}
		}
		return false;
    }
    
    
    public static byte[] getFileBytes( String filePath )
    {
    	byte[] bytes = null;
    	File file = new File( filePath );
    	if( !file.exists( ) || !file.isFile( ) )	return bytes;
    	
    	FileInputStream input = null;
    	try
    	{
    		input = new FileInputStream( file );
    		// The whole file goes into one array sized from file.length() cast to int. A missing
    		// path, a directory or a read error gives null.
    		bytes = new byte[ (int) file.length( ) ];
    		input.read( bytes );
    		return bytes;
    	}
    	catch( Exception e )
    	{
    		System.out.println( "{FileUtils} [getFileBytes] error : " + e );
    	}
    	finally
		{
			if( input != null )
			{
				try
				{
					input.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [getFileBytes] FileInputStream close error : " + e );
				}
			}
		}
    	return null;
    }
    
    /**
     * 拷贝文件到另一目录下
     * @param source 	源文件路径
     * @param target 	拷贝到目标文件路径
     */
    public static boolean copyFile( String source, String target )
    {
    	File sourceFile = new File( source );
    	//文件不存在或不是文件时直接返回false
    	if( !sourceFile.exists( ) || !sourceFile.isFile( ) )	return false;
    	
    	//创建目标目录
    	if( !createDirs( target ) )	return false;
    	
    	FileInputStream fileIn = null;
    	FileOutputStream fileOut = null;
    	try
    	{
    		fileIn = new FileInputStream( sourceFile );
    		// FileOutputStream truncates an existing target, so the copy replaces the whole file;
    		// createDirs above has already made sure the parent exists.
    		fileOut = new FileOutputStream( target );
    		byte[] bytes = new byte[ 1024 ];
    		int length = -1;
    		while( (length = fileIn.read( bytes )) != -1 )
    		{
    			fileOut.write( bytes, 0, length );
    		}
    		return true;
    	}
    	catch( Exception e )
    	{
    		System.out.println("{FileUtils} [copyFile] error : " + e);
    	}
		finally
		{
			if( fileIn != null )
			{
				try
				{
					fileIn.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [copyFile] FileInputStream close error : " + e );
				}
			}
			if( fileOut != null )
			{
				try
				{
					fileOut.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [copyFile] FileOutputStream close error : " + e );
				}
			}
		}
    	return false;
    }
    
    /**
     * Same copy loop as the path overload, and the target's parent is again created through
     * createDirs, so target must contain '/'.
     */
    public static boolean copyFile( File sourceFile, String target )
    {
    	//文件不存在或不是文件时直接返回false
    	if( !sourceFile.exists( ) || !sourceFile.isFile( ) )	return false;
    	
    	//创建目标目录
    	if( !createDirs( target ) )	return false;
    	
    	FileInputStream fileIn = null;
    	FileOutputStream fileOut = null;
    	try
    	{
    		fileIn = new FileInputStream( sourceFile );
    		fileOut = new FileOutputStream( target );
    		byte[] bytes = new byte[ 1024 ];
    		int length = -1;
    		while( (length = fileIn.read( bytes )) != -1 )
    		{
    			fileOut.write( bytes, 0, length );
    		}
    		return true;
    	}
    	catch( Exception e )
    	{
    		System.out.println("{FileUtils} [copyFile] error : " + e);
    	}
		finally
		{
			if( fileIn != null )
			{
				try
				{
					fileIn.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [copyFile] FileInputStream close error : " + e );
				}
			}
			if( fileOut != null )
			{
				try
				{
					fileOut.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [copyFile] FileOutputStream close error : " + e );
				}
			}
		}
    	return false;
    }
    
    /**
     * Unlike the other overloads, this one does not create the target's parent. A missing parent
     * makes the FileOutputStream constructor throw, which is caught and gives false.
     */
    public static boolean copyFile( File sourceFile, File targetFile )
    {
    	//文件不存在或不是文件时直接返回false
    	if( !sourceFile.exists( ) || !sourceFile.isFile( ) )	return false;
    	
    	
    	FileInputStream fileIn = null;
    	FileOutputStream fileOut = null;
    	try
    	{
    		fileIn = new FileInputStream( sourceFile );
    		fileOut = new FileOutputStream( targetFile );
    		byte[] bytes = new byte[ 1024 ];
    		int length = -1;
    		while( (length = fileIn.read( bytes )) != -1 )
    		{
    			fileOut.write( bytes, 0, length );
    		}
    		return true;
    	}
    	catch( Exception e )
    	{
    		System.out.println("{FileUtils} [copyFile] error : " + e);
    	}
		finally
		{
			if( fileIn != null )
			{
				try
				{
					fileIn.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [copyFile] FileInputStream close error : " + e );
				}
			}
			if( fileOut != null )
			{
				try
				{
					fileOut.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [copyFile] FileOutputStream close error : " + e );
				}
			}
		}
    	return false;
    }
    
    /**
     * 压缩(.gz)文件
     * @param source
     * @param target
     */
    public static boolean gzipFile( String source, String target )
    {
    	// The path is wrapped in a File, so the same existence and regular-file checks apply.
    	return gzipFile( new File( source ), target );
    }
    
    /**
     * 压缩(.gz)文件
     * @param sourceFile	源文件
     * @param target	目标文件路径
     */
    public static boolean gzipFile( File sourceFile, String target )
    {
    	if( !sourceFile.exists( ) || !sourceFile.isFile( ) )	return false;
    	// 创建目标目录，并判断是否创建成功
    	if( !createDirs( target ) )		return false;
    	
    	FileInputStream fileIn = null;
    	GZIPOutputStream gzipOut = null;
    	try
    	{
    		fileIn = new FileInputStream( sourceFile );
    		// Source bytes pass through the GZIP deflater into the FileOutputStream, and closing
    		// gzipOut also closes that file stream.
    		gzipOut = new GZIPOutputStream( new FileOutputStream( target ) );
    		byte[] bytes = new byte[ 1024 ];
    		int length = -1;
    		while( (length = fileIn.read( bytes )) != -1 )
    		{
    			gzipOut.write( bytes, 0, length );
    		}
    		// Closing writes the gzip trailer; a failure there is a failed archive.
    		gzipOut.close( );
    		return true;
    	}
    	catch( Exception e )
    	{
    		System.out.println("{FileUtils} [gzipFile] error : " + e);
    	}
		finally
		{
			if( fileIn != null )
			{
				try
				{
					fileIn.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [gzipFile] FileInputStream close error : " + e );
				}
			}
			if( gzipOut != null )
			{
				try
				{
					gzipOut.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [gzipFile] GZIPOutputStream close error : " + e );
				}
			}
		}
    	return false;
    }
    
    
    public static boolean unGzipFile( String source, String target )
    {
    	// The path is wrapped in a File, so the same ".gz" suffix and existence checks apply.
    	return unGzipFile( new File( source ), target );
    }
    /**
     * 解压(.gz)文件
     * @param sourceFile
     * @param target
     */
    public static boolean unGzipFile( File sourceFile, String target )
    {
    	//判断源文件是否存在，是否为文件，是否为.gz结尾
    	if( !sourceFile.exists( ) || !sourceFile.isFile( ) || !sourceFile.getName( ).endsWith( ".gz" ) )
    	{
    		return false;
    	}
    	//创建目标目录
    	if( !createDirs( target ) )		return false;
    	
    	FileInputStream fileIn = null;
    	GZIPInputStream gzipIn = null;
    	FileOutputStream fileOut = null;
    	try
    	{
    		fileIn = new FileInputStream( sourceFile );
    		// The GZIPInputStream constructor reads the gzip header, so a file that is not gzip
    		// data throws here and leaves gzipIn null.
    		gzipIn = new GZIPInputStream( fileIn );
    		// Only names ending in ".gz", matched case-sensitively, get this far. target receives
    		// the raw decompressed bytes, replacing any file already there.
    		fileOut = new FileOutputStream( target );
    		byte[] bytes = new byte[ 1024 ];
    		int length = -1;
    		while( (length = gzipIn.read( bytes )) != -1 )
    		{
    			fileOut.write( bytes, 0, length );
    		}
    		return true;
    	}
    	catch( Exception e )
    	{
    		System.out.println("{FileUtils} [unGzipFile] error : " + e);
    	}
		finally
		{
			// Closing gzipIn also closes fileIn. The else branch closes fileIn only when the
			// wrapper was never built, such as when the header read above failed.
			if( gzipIn != null )
			{
				try
				{
					gzipIn.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [unGzipFile] GZIPInputStream close error : " + e );
				}
			}
			else if( fileIn != null )
			{
				try
				{
					fileIn.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [unGzipFile] FileInputStream close error : " + e );
				}
			}
			if( fileOut != null )
			{
				try
				{
					fileOut.close( );
				}
				catch ( Exception e )
				{
					System.out.println( "{FileUtils} [unGzipFile] FileOutputStream close error : " + e );
				}
			}
		}
    	return false;
    }
    
    /**
	 * 获取某个文件夹下的所有文件和文件夹名(不递归子目录)
	 * 
	 * @param localDirPath
	 */
	public static List<String> listAllFiles( String localDirPath )
	{
		// Names both files and subdirectories among the immediate children, in whatever order
		// listFiles returns, which is not guaranteed. A missing path or a non-directory gives
		// null.
		File localDir = new File( localDirPath );
		if ( !localDir.exists( ) || !localDir.isDirectory( ) )
			return null;

		List<String> files = new ArrayList<String>( );
		for( File f : localDir.listFiles( ) )
		{
			files.add( f.getName( ) );
		}
		return files;
	}
    
    /**
	 * 获取某个文件夹下的所有文件名(不递归)
	 * 
	 * @param localDirPath
	 */
	public static List<String> listFiles( String localDirPath )
	{
		// Same listing, but only regular files are kept, so subdirectory names are left out.
		File localDir = new File( localDirPath );
		if ( !localDir.exists( ) || !localDir.isDirectory( ) )
			return null;

		List<String> files = new ArrayList<String>( );
		File[] fileList = localDir.listFiles( );
		for( File f : fileList )
		{
			if( f.isFile( ) )
				files.add( f.getName( ) );
		}
		return files;
	}
	
	/**
	 * 获取本地某个文件夹下的所有文件夹名(不递归)
	 * 
	 * @param localDirPath
	 */
	public static List<String> listDirs( String localDirPath )
	{
		// Same listing, but only directories are kept.
		File localDir = new File( localDirPath );
		if ( !localDir.exists( ) || !localDir.isDirectory( ) )
			return null;

		List<String> files = new ArrayList<String>( );
		File[] fileList = localDir.listFiles( );
		for( File f : fileList )
		{
			if( f.isDirectory( ) )
				files.add( f.getName( ) );
		}
		return files;
	}
	
	/**
	 * 删除文件
	 * @param filePath
	 */
	public static boolean deleteFile( String filePath )
	{
		// File.delete removes a file or an empty directory only, and a missing path gives false.
		File file = new File( filePath );
		if( file.exists( ) )
		{
			return file.delete( );
		}
		return false;
	}
	
	public static boolean deleteFile( File file )
	{
		if( file.exists( ) )
		{
			return file.delete( );
		}
		return false;
	}
	
	/**
	 * Deletes each listed entry that exists and returns nothing; File.delete leaves a non-empty
	 * directory in place.
	 */
	public static void deleteFiles( List<File> files )
	{
		for( File file : files )
		{
			if( file.exists( ) )
			{
				file.delete( );
			}
		}
	}
	
	/**
	 * 删除目录
	 * @param dir
	 */
	public static boolean deleteDir( String dir )
	{
		// The directory is emptied through deleteAllFiles first because File.delete refuses a
		// non-empty directory. The result comes from the final delete, so true means the directory
		// itself is gone.
		File file = new File( dir );
		if( file.exists( ) && file.isDirectory( ) )
		{
			deleteAllFiles( dir );
			return deleteFile( dir );
		}
		
		return false;
	}
	
	public static boolean deleteAllFiles( String dir )
	{
		File file = new File( dir );
		if( !file.exists( ) || !file.isDirectory( ) )	return false;
		
		// Appending '/' lets child paths be built by plain concatenation; for example, "logs" and
		// "a.txt" become "logs/a.txt".
		if( !dir.endsWith( "/" ) )	dir += "/";
		boolean allDeleted = true;
		StringBuffer sb = new StringBuffer( );
		String[] childNames = file.list( );
		for( int i = 0; i < childNames.length; i++ )
		{
			sb.setLength( 0 );
			sb.append( dir ).append( childNames[ i ] );
			String childPath = sb.toString( );
			File childFile = new File( childPath );
			// Subdirectories go back through deleteDir, which calls deleteAllFiles again, so the
			// tree is removed depth-first. A failure is recorded and the loop still goes on
			// through the remaining children.
			if( childFile.isDirectory( ) )
			{
				if( !deleteDir( childPath ) )	allDeleted = false;
			}
			else
			{
				if( !childFile.delete( ) )		allDeleted = false;
			}
		}
		return allDeleted;
	}
	
	public static boolean deleteMatchFiles( String dir, String wildcard )
	{
		boolean allDeleted = true;
		// wildcard takes * and ?; it is not a regex. A missing directory gives false.
		List<File> files = findFiles( dir, wildcard, false );
		if( files == null )	return false;
		// Only regular files directly inside dir are in the list, so subdirectories are left
		// alone. The result is false if any delete fails, though the rest are still tried.
		for( File file : files )
		{
			if( !file.delete( ) )
			{
				allDeleted = false;
			}
		}
		return allDeleted;
	}
	/**
	 * Recursive form: matching regular files anywhere under dir are deleted, but directories, even
	 * ones left empty, stay. A missing dir or any failed delete gives false.
	 */
	public static boolean deleteMatchThoroFiles( String dir, String wildcard )
	{
		boolean allDeleted = true;
		List<File> files = findFiles( dir, wildcard, true );
		if( files == null )	return false;
		for( File file : files )
		{
			if( !file.delete( ) )
			{
				allDeleted = false;
			}
		}
		return allDeleted;
	}
    
   
}
