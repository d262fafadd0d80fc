/*
 * Wraps one Apache Commons Net FTPClient, kept in a field, to log in, log out, change directory,
 * list files, download or upload single files, and download every plain file in the current remote
 * directory. ftpLogin must run first because it creates the client. The other methods, apart from
 * ftpLogout, use the client without a null check. Failures print the exception message and return
 * false or null instead of throwing. The bulk download lists the directory through ftpGetFiles and
 * passes each file to the single-file ftpDownload, keeping only the files that download
 * successfully.
 */
package com.evledex.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtile {
	 // 连接对象
    private FTPClient ftp;

    /**
     * 登陆ftp
     * @param ip  ip
     * @param port 端口
     * @param user 用户名
     * @param pass 密码
     * @return 成功：true，失败：false
     */
    public boolean ftpLogin(String ip, int port,String user, String pass) {
        // Each login builds a fresh client, so all later calls go through the newest connection.
        ftp = new FTPClient();
        try {
            ftp.connect(ip, port);
            if (ftp.login(user, pass)) {
                // The reply code is that of the login command, and positive completion means a 2xx
                // code.
                int reply = ftp.getReplyCode();
                if (FTPReply.isPositiveCompletion(reply)) {
                    return true;
                } else {
                    ftpLogout();
                }
            }
        } catch (SocketException e) {
            System.out.println(e.getMessage());
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        // Reached when login is refused or an exception occurs, so the socket is closed before
        // returning false.
        ftpLogout();
        return false;
    }

    /**
     * 退出ftp
     */
    public void ftpLogout() {
        // The null check lets logout run safely before any login has happened.
        if (ftp == null) return;
        try {
            ftp.disconnect();
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 进入指定工作空间目录
     * @param 目录名称
     * @return 成功：true，失败：false
     */
    public boolean ftpChangeDir(String path) {
        try {
            // Relative paths resolve against the current remote directory, which later listings
            // and transfers then use.
            return ftp.changeWorkingDirectory(path);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * 获取指定工作空间内所有文件
     * @param 路径
     * @return 文件集合
     */
    public FTPFile[] ftpGetFiles(String path) {
        try {
            // 使用被动模式
            ftp.enterLocalPassiveMode();
            // A null path lists the current working directory, which is how the bulk download
            // calls it.
            if (path == null) {
                return ftp.listFiles();
            } else {
                return ftp.listFiles(path);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        // Null means the listing failed, which callers can tell apart from an empty array.
        return null;
    }

    /**
     * 下载文件
     * @param srcFileName 要下载的文件名称
     * @param distPath 存放路径
     * @return 文件资源对象
     */
    public File ftpDownload(String srcFileName, String distPath) {
    	FileOutputStream out = null;
    	File file = null;
    	try {
    		if(distPath!=null) {
    			// For example, distPath "out" and name "a.txt" give "out/a.txt", and "out\\" is
    			// left as it is. A null distPath saves the file under its bare name in the process
    			// working directory.
    			if (!distPath.endsWith("/")&&!distPath.endsWith("\\")) {distPath += "/";}
        		distPath += srcFileName;
    		}else {
				distPath = srcFileName;
			}

            file = new File(distPath);
            // An existing local file is deleted first, and if it cannot be deleted, null is
            // returned and nothing is fetched.
            if (file.exists()&&file.isFile()) {
            	if (!file.delete()) { return null;}
			}

            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                System.out.println(e.getMessage());
                if(file.exists()) file.delete();
                return null;
            }

            // Binary type copies the bytes unchanged, with no line-ending conversion. This setting
            // stays on the client for later transfers.
            if (ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
	            // srcFileName is resolved against the current remote working directory.
	            if (ftp.retrieveFile(srcFileName, out)) {
	                if (out != null) out.close();
	                return file;
	            } else {
	                if (out != null) out.close();
	                // A refused transfer removes the partial local file and falls through to
	                // return null.
	                if (file != null && file.exists() && file.isFile()) file.delete();
	            }
            }else {
                if (out != null) out.close();
                return null;
            }
        } catch (IOException e) {
        	System.out.println(e.getMessage());
        	if (out != null) try { out.close(); } catch (IOException e1) { }
        	// On an I/O error the stream is closed quietly and any partial file is removed.
        	if (file != null && file.exists() && file.isFile()) file.delete();
        }
        return null;
    }

    /**
     * 上传文件
     * @param srcPath 文件所在路径
     * @param srcFileName 文件名称
     * @return 上传结果
     */
    public boolean ftpUpoad(String srcPath, String srcFileName) {
    	// The local source is srcPath/srcFileName, but the remote name is only srcFileName, stored
    	// in the current remote directory.
    	File file = new File(srcPath, srcFileName);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // storeFile returns false on a negative server reply, and the stream is closed before
            // returning in either case.
            boolean stored = ftp.storeFile(srcFileName, in);
            in.close();
            return stored;
        } catch (FileNotFoundException e) {
            if(in != null) try { in.close(); } catch (IOException e1) { }
            return false;
        } catch (IOException e) {
        	if(in != null) try { in.close(); } catch (IOException e1) { }
            return false;
        }
    }

    /**
     * 本地所下载到的文件列表
     * @param distPath 文件存放路径
     * @return 文件路径集合
     */
    public List<File> ftpDownload(String distPath) throws IOException {
        // Only the current remote directory is read, with no recursion. The isFile check skips
        // subdirectories.
        FTPFile[] fs = ftpGetFiles(null);
        if (fs != null) {
            List<File> files = new Vector<File>();
            for (FTPFile ff : fs) {
                if (ff.isFile()) {
                	String name = ff.getName();
                    File file = ftpDownload(name, distPath);
                    // Failed downloads are dropped silently, so the list can be shorter than the
                    // file count. Null is returned only when the listing itself fails.
                    if(file!=null) files.add(file);
                }
            }
            return files;
        }
        return null;
    }
}
