/*
 * Provides the same operations over SFTP through JSch. Login opens a password-authenticated SSH
 * session and an sftp channel, and stores the channel in a field that every later call uses.
 * Logout closes that channel and then its session. Errors are printed and turned into false or
 * null. The bulk download lists a path or pattern, skips directories and links, and fetches each
 * remaining entry by name through sFtpDownload, collecting the files that succeed.
 */
package com.evledex.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

public class sFtpUtile {
	// 连接对象
    private ChannelSftp sFtp = null;

    /**
     * 登陆sftp
     * @param ip  ip
     * @param port 端口
     * @param user 用户名
     * @param pass 密码
     * @return 成功：true，失败：false
     */
    public boolean sFtpLogin(String ip, int port,String user, String pass) {
    	Session sshSession = null;
    	try {
    		JSch jsch=new JSch();
    		// During connect the server's host key is looked up in this file, and a rejected key
    		// shows up as the JSchException handled below.
    		jsch.setKnownHosts("~/.ssh/known_hosts");

	        sshSession= jsch.getSession(user, ip, port);
	        System.out.println("Session created.");
	        sshSession.setPassword(pass);

	        sshSession.connect();
	        System.out.println("Session connected.");

	        System.out.println("Opening Channel.");
	        // The channel runs over this session, and logout reaches the session again through
	        // getSession.
	        Channel channel = sshSession.openChannel("sftp");
	        channel.connect();
	        this.sFtp = (ChannelSftp) channel;

	        System.out.println("Connected to " + ip + ".");
	        return true;
		} catch (JSchException e) {
            System.out.println(e.getMessage());
            // On failure only the session is torn down, and sFtp keeps whatever value it had
            // before.
            if (sshSession != null) sshSession.disconnect();
		}
        return false;
    }

    /**
     * 退出ftp
     */
    public void ftpLogout() {
        if (sFtp == null) return;
        // The channel is closed before the session it runs over.
        sFtp.disconnect();
        try {
            sFtp.getSession().disconnect();
        } catch (JSchException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 进入指定工作空间目录
     * @param 目录名称
     * @return 成功：true，失败：false
     */
    public boolean sFtpChangeDir(String path) {
        try {
            // A missing or inaccessible path makes cd throw SftpException, which becomes false.
            // After a successful cd, relative names in get, put and ls resolve against the new
            // directory.
            sFtp.cd(path);
            return true;
        } catch (SftpException e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * 获取指定工作空间内所有文件
     * @param 路径
     * @return 文件集合
     */
    @SuppressWarnings("unchecked")
	public Vector<LsEntry> sFtpGetFiles(String path) {
        try {
            // ls returns a raw Vector, hence the suppressed unchecked warning. A directory listing
            // includes the "." and ".." entries.
            return sFtp.ls(path);
        } catch (SftpException e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * 下载文件
     * @param srcFileName 要下载的文件名称
     * @param distPath 存放路径
     * @return 文件资源对象
     */
    public File sFtpDownload(String srcFileName, String distPath) {
    	try {
    		if(distPath!=null) {
    			// Builds the path the same way as the FTP version, so "out" and "a.txt" give
    			// "out/a.txt", and a null distPath gives just "a.txt".
    			if (!distPath.endsWith("/")&&!distPath.endsWith("\\")) {distPath += "/";}
        		distPath += srcFileName;
    		}else {
				distPath = srcFileName;
			}

    		FileOutputStream out = null;
            File file = new File(distPath);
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

            try {
            	// The remote file streams into out. On SftpException the stream is closed and the
            	// partial local file is deleted.
            	sFtp.get(srcFileName, out);
            	if (out != null) out.close();
                return file;
			} catch (SftpException e) {
				 System.out.println(e.getMessage());
				 if (out != null) out.close();
		         if (file != null && file.exists() && file.isFile()) file.delete();
			}
        } catch (IOException e) {
        	// An I/O error from opening or closing the stream is only printed, and null is
        	// returned.
        	System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * 上传文件
     * @param srcPath 文件所在路径
     * @param srcFileName 文件名称
     * @return 上传结果
     */
    public boolean sFtpUpoad(String srcPath, String srcFileName) {
    	File file = new File(srcPath, srcFileName);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // put writes srcFileName into the current remote directory in JSch's default overwrite
            // mode. Success is assumed unless an exception is thrown.
            sFtp.put(in, srcFileName);
            in.close();
            return true;
        } catch (FileNotFoundException e) {
            if(in != null) try { in.close(); } catch (IOException e1) { }
            return false;
        } catch (IOException e) {
        	if(in != null) try { in.close(); } catch (IOException e1) { }
            return false;
        } catch (SftpException e) {
        	if(in != null) try { in.close(); } catch (IOException e1) { }
            return false;
        }
    }

    /**
     * 本地所下载到的文件列表
     * @param distPath 文件存放路径
     * @return 文件路径集合
     */
    public List<File> sFtpAllDownload(String distPath,String regFile) throws IOException {
        // An empty regFile lists "./", the current remote directory. Otherwise regFile is passed
        // to ls unchanged.
        Vector<LsEntry> fs = sFtpGetFiles(regFile.length()<=0?"./":regFile);
        if (fs != null) {
            List<File> files = new Vector<File>();
            for (LsEntry ff : fs) {
                // Directories, including "." and "..", and symbolic links are printed and skipped.
                // Everything else is downloaded by bare filename.
                if (!ff.getAttrs().isDir()&&!ff.getAttrs().isLink()) {
                	String name = ff.getFilename();
                    File file = sFtpDownload(name, distPath);
                    // Entries that fail to download are left out of the list without any error.
                    if(file!=null) files.add(file);
                }else {
                	System.out.println("dir:"+ff.getFilename());
				}
            }
            return files;
        }
        return null;
    }
}
