/*
 * Serves files from an "/rdDownload" folder under an application file path, for both GET and POST.
 * processRequest fills the shared path field, first from the init parameter and otherwise from the
 * request's real path. getRequestedFile then maps the URI tail under that path, keeps it inside
 * the download folder, and has isAuthorizedAccess admit names not starting "rddl", or names
 * carrying the caller's session prefix. The file is streamed as characters for xml, html and csv
 * and as bytes otherwise. Afterwards the session's own file and its png files are deleted.
 */
package com.valtero.downloadsec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.input.BOMInputStream;

public class rdDownloadSec extends HttpServlet {
	/**
	 * Used both to find where the file part of the request URI starts and to name the folder under
	 * the app path.
	 */
	private static String kDownloadDirectorySuffix = "/rdDownload";
	/**
	 * Shared by all requests; once it holds a non-empty value, the real-path block in
	 * processRequest is skipped.
	 */
	private String m_strFilePathToApp = null;

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File fDLFile=null;

		// get rdDownloadSec servlet configuration parameters, or exit.	
		try {
			// This reruns on every request, but sets the shared path only from a non-empty parameter,
			// so a request running beside it never sees the path emptied.
			initializeWithServletParameters();
		} catch (Exception e) {
			response.getWriter().println("rdDownload Secure Servlet missing one or more configuration parameters.  Update your WEB-INF/web.xml.");
			throw new ServletException("rdDownload Secure Servlet missing configuration parameter for app file path.", e);
		}

		// get the server's absolute file path name to the app, and save it.
		if( m_strFilePathToApp==null || m_strFilePathToApp.trim().length()==0 ) {
			String strContextPath = request.getContextPath();
			// Worked trace: if the real path is "C:\srv\app" and the context path is "/app",
			// backslashes become slashes and the cut at the last "/app" leaves "C:/srv"; for an
			// empty context path lastIndexOf returns the length, so nothing is cut.
			String strAbsFilePathToApp = request.getRealPath(strContextPath);
			strAbsFilePathToApp = strAbsFilePathToApp.replace("\\","/");
			int iPos = strAbsFilePathToApp.lastIndexOf(strContextPath);
			strAbsFilePathToApp = strAbsFilePathToApp.substring(0,iPos );
			m_strFilePathToApp = strAbsFilePathToApp;
		}

		// get the requested file, authorize access, save the reference in fDLFile, or throw exception.
		try {
			// Every lookup or authorization failure becomes a ServletException, which doGet and
			// doPost turn into a 403.
			fDLFile = getRequestedFile(request,response);
		} catch (Exception e) {
			throw new ServletException("These are not files you are authorized to access.", e);
		}
		
		// download the file, according to file extension type. Also, delete the downloaded file if it belongs to this session,
		// along with this session's temporary png files.
		String strExt;
		// Clears headers and any buffered body before this method sets the content type and
		// length.
		response.reset();
		
		// For "report.PDF" this yields "PDF", which getMimeType matches case-insensitively; with
		// no dot, no type is set and the whole name is compared below.
		strExt = fDLFile.getName();
		int iDotPosition = strExt.lastIndexOf(".");
		if( iDotPosition> -1 ) {
			strExt = strExt.substring(iDotPosition).replace(".","");
			response.setContentType(getMimeType(strExt));
		}
		// May be lowered again in streamCharacterData when the file starts with a BOM.
		response.setContentLength((int)fDLFile.length());
		if (strExt.equalsIgnoreCase("xml") || strExt.equalsIgnoreCase("html") || strExt.equalsIgnoreCase("csv") ) {
			if (fDLFile.exists()) {
				// one char a byte, so the writer sends the file's bytes as they are
				response.setCharacterEncoding("ISO-8859-1");
				streamCharacterData(fDLFile, response.getWriter(), response);
			}
		}

		else {
			if (fDLFile.exists()) {
				streamBinaryData(fDLFile, response.getOutputStream(), response);
			}
		}

		// getSession(true) creates a session if the request has none, so the id is never null
		// here.
		String strSessionID = getCurrentSessionId(request);
		if(fDLFile.exists()) {
			// Only files named with this session's prefix are removed; shared files stay for later
			// requests.
			if( fDLFile.getName().toLowerCase().startsWith("rddl"+strSessionID.toLowerCase()+"-") ) {
				fDLFile.delete();
			}
		}
		File fSpecificFolder = new File(m_strFilePathToApp + kDownloadDirectorySuffix);
		// After each download, every png with this session's prefix in the folder is deleted.
		File[] listOfFiles = fSpecificFolder.listFiles((java.io.FileFilter) new WildcardFileFilter("rdDL"+ strSessionID +"-*.png"));
		for (int i = 0; i < listOfFiles.length; i++) {
			File fileToDelete = listOfFiles[i];
			fileToDelete.delete();
		}
	}

	private void initializeWithServletParameters() throws Exception {
		// An empty or absent parameter leaves the field as it was, so the value derived from the
		// request survives.
		String strFilePathToApp = getInitParameter("paramFilePathToApp");
		if( strFilePathToApp!=null && strFilePathToApp.trim().length()>0 ) {
			m_strFilePathToApp = strFilePathToApp;
		}
	}

	private File getRequestedFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		File fRequestedFile=null;

		try {
			String strRequestURI = request.getRequestURI();
			// For "/app/rdDownload/rdDLabc-x.pdf" the tail "/rdDownload/rdDLabc-x.pdf" is appended
			// to the app path; without the suffix iPos is -1, substring throws, and the request is
			// rejected below.
			int iPos = strRequestURI.indexOf(kDownloadDirectorySuffix);
			String strAbsoluteFilePath = m_strFilePathToApp + strRequestURI.substring(iPos);
			fRequestedFile = new File(strAbsoluteFilePath);
			// the resolved file must stay inside the download directory
			String strDownloadDir = new File(m_strFilePathToApp + kDownloadDirectorySuffix).getCanonicalPath();
			// Canonical paths resolve "..", and the added separator stops a sibling such as
			// "rdDownload2", or the folder itself, from passing.
			if( !fRequestedFile.getCanonicalPath().startsWith(strDownloadDir + File.separator) ) {
				throw new Exception("These are not files you are authorized to access.");
			}
			if( !isAuthorizedAccess(request,fRequestedFile) ) {
				throw new Exception("These are not files you are authorized to access.");
			}
		} catch (Exception e) {
			// Wraps both path errors and authorization refusals in one message.
			throw new Exception("Invalid file request." , e);
		}

		return fRequestedFile;
	}

	/**
	 * Names not starting "rddl" (any case) are open to all; "rddl" names need the session prefix
	 * plus a fixed length.
	 */
	private boolean isAuthorizedAccess(HttpServletRequest request, File fRequestedFile) {
		boolean bIsAuthorized = false;
		String strRequestedFileName = fRequestedFile.getName();
		if( !strRequestedFileName.toLowerCase().startsWith("rddl") ) {
			bIsAuthorized = true;
		}
		else {
			String strSessionID = getCurrentSessionId(request).toLowerCase();
			// An empty session id denies every "rddl" file.
			if( strSessionID.length()>0 ) {
				String strSessionID_FileNamePrefix = "rddl"+ strSessionID +"-";
				if( strRequestedFileName.toLowerCase().indexOf(strSessionID_FileNamePrefix) ==0 ) {
					int iCharsAfterPrefix = strRequestedFileName.length()-strSessionID_FileNamePrefix.length();
					// With session "abc" the prefix "rddlabc-" is 8 chars, so the name must be 44
					// or 45 chars long.
					if( iCharsAfterPrefix==36 || iCharsAfterPrefix==37 ) {
						bIsAuthorized = true;
					}
				}
			}
		}
		return bIsAuthorized;
	}

	private String getCurrentSessionId(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		return session.getId();
	}

	/**
	 * Copies in 2048-byte chunks; a read or write error is reported as text on the same stream,
	 * and close failures are caught by the outer try.
	 */
	private void streamBinaryData(File fDLFile, ServletOutputStream sosOutputStream, HttpServletResponse response) {
		try {
		FileInputStream fileIn = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			fileIn = new FileInputStream(fDLFile);
			bis = new BufferedInputStream(fileIn);
			bos = new BufferedOutputStream(sosOutputStream);
			byte[] aByte = new byte[2048];
			int iBytesRead;
			while (-1 != (iBytesRead = bis.read(aByte, 0, aByte.length))) {
				bos.write(aByte, 0, iBytesRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sosOutputStream.print("Error Streaming the Data");
		} finally {
			if (bis != null) {
				bis.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (fileIn != null) {
				fileIn.close();
			}
			if (sosOutputStream != null) {
				// Flushing and closing the client stream commits the response once the body is
				// written.
				sosOutputStream.flush();
				sosOutputStream.close();
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void streamCharacterData(File fDLFile,
			PrintWriter pwOutputWriter, HttpServletResponse response) {
		try {
		FileInputStream fileIn = null;
		
	
			try {
				fileIn = new FileInputStream(fDLFile);
	
			    // Passing false drops a detected BOM from the bytes read, so it is not sent to the
			    // client.
			    BOMInputStream byteInputStream = new BOMInputStream(fileIn, false);
			    if( byteInputStream.hasBOM() ) {
					// For a 1000-byte file with a 3-byte BOM the header becomes 997, matching the
					// bytes actually written.
					response.setContentLength((int)fDLFile.length() - byteInputStream.getBOM().length());
			    }
	
				int ioutByte = 0;
	
				while ((ioutByte = byteInputStream.read()) != -1) {
					// Each byte becomes one char, which the ISO-8859-1 writer emits as that same
					// byte.
					pwOutputWriter.print((char)ioutByte);
				}
				byteInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				pwOutputWriter.print("Error sending the Data");
			} finally {
				if (fileIn != null) {
					fileIn.close();
				}
				if (pwOutputWriter != null) {
					pwOutputWriter.flush();
					pwOutputWriter.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlisted extensions return null, so no specific content type is given.
	 */
	private String getMimeType(String strFileExt) {
		String strRetVal=null;

		if( strFileExt.equalsIgnoreCase("pdf") ) {
			strRetVal = "application/pdf";
		}
		else if( strFileExt.equalsIgnoreCase("xls") ) {
			strRetVal = "application/vnd.ms-excel";
		}
		else if (strFileExt.equalsIgnoreCase("xlsx") ) {
			strRetVal = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
		else if (strFileExt.equalsIgnoreCase("doc") ) {
			strRetVal = "application/msword";
		}
		else if (strFileExt.equalsIgnoreCase("docx") ) {
			strRetVal = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		}
		else if (strFileExt.equalsIgnoreCase("csv") ) {
			strRetVal = "text/csv";
		}
		else if (strFileExt.equalsIgnoreCase("html") ) {
			strRetVal = "text/html";
		}
		else if ( strFileExt.equalsIgnoreCase("xml")) {
			strRetVal = "text/xml";
		}
		return strRetVal;
	}

	/**
	 * Any exception from processRequest, including configuration and authorization failures, is
	 * answered with 403 and its message.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			processRequest(request, response);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
	}

	/**
	 * POST is handled exactly like GET.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			processRequest(request, response);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
	}

}
