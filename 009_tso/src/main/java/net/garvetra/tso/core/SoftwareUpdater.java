/*
 * Background updater: once the application has finished starting, it fetches an update list over
 * HTTP, downloads a zip for each listed version newer than the running one, and unpacks each zip
 * into the home "download" directory. startModule first deletes the files named in a
 * deprecated.files list. It then starts one worker thread, but only when updates are configured
 * and enabled, and stopModule interrupts that thread. The worker calls checkSoftwareUpdates every
 * two hours until one succeeds, then either posts a notification or arms an inactivity timer that
 * exits the application for an upgrade. Downloads over plain http can resume, and extraction
 * rejects entries that resolve outside the target directory.
 */
package net.garvetra.tso.core;

import com.google.common.io.Files;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoftwareUpdater implements AppModule, Runnable {

    @UiAutowire
    private PosConfiguration config;
    
    @UiAutowire
    private NotificationManager notifyManager;

    @UiAutowire
	private InactivityTimer inactivity;

    /**
     * Worker thread started by startModule; it stays null when updates are disabled, and
     * stopModule relies on that.
     */
    private Thread thread;
    /**
     * Set in startModule from os.name. It turns on backslash-to-slash rewriting of zip entry names
     * and CRLF fixing of .sh files during extraction.
     */
    private boolean linux;
    
    /**
     * Two hours in milliseconds (7,200,000), slept between checks that found nothing to install.
     */
    private static final long SOFTWARE_CHECK_PERIOD = 2 * 60 * 60 * 1000;
    /**
     * Ten seconds, waited after startup completes and before the first check.
     */
    private static final long INITIAL_DELAY = 10 * 1000;

    /**
     * Marker passed with the update notification that is shown in cashier mode.
     */
    public static final NotificationManager.Marker MARKER = new NotificationManager.Marker(1, true);
    
    public void preStartModule() {
    	
    }
    
    public void startModule() throws ConfigurationException {
        // Evaluated before the early return below, so it is set even when updates are disabled.
        linux = System.getProperty("os.name").toUpperCase().contains("LINUX");

        // deleting deprecated files;
        File deprecated = new File(Main.homePath, "deprecated.files");
        // Each line of deprecated.files is a path relative to Main.homePath, and missing files are
        // skipped. The list itself is deleted afterwards even if reading failed partway, so each
        // list is processed only once.
        if(deprecated.exists()) {
            try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(deprecated), "UTF-8"))) {
            	String l;
            	while((l = in.readLine()) != null) {
            		File f = new File(Main.homePath, l);
            		if (f.exists()){
            			Main.logger.debug("Deleting deprecated file {}", f.getPath());
            			f.delete();
            		}
            	}
            } catch(IOException e) {
            	Main.logger.warn("Error deleting deprecated files", e);
            }
            deprecated.delete();
        }
        
        // A missing updates section counts as disabled. No thread is created, so stopModule then
        // does nothing.
        if (config.getUpdates() == null || !config.getUpdates().isEnabled()) {
        	Main.logger.info("Software update is disabled"); 
            return;
        }
        Main.logger.info("Software updates source url is {}", config.getUpdates().getUrl());
        
        thread = new Thread(this);
        thread.setName("Software updater");
        thread.start();
    }

    public void stopModule() {
    	if ((thread != null) && thread.isAlive()) {
    		thread.interrupt();
    		try {
    			// Waits at most 5 seconds; if the worker is still running after that, stopModule
    			// returns anyway.
    			thread.join(5000);
    		} catch (InterruptedException e) {
    			Main.logger.error("Software updater thread not responding");
    			// Restores the caller's interrupt flag, which catching InterruptedException
    			// cleared.
    			Thread.currentThread().interrupt();
    		}
    	}
    }

    /**
     * Returns true only when at least one newer zip was downloaded and extracted; failures are
     * logged and give false. updatesUrl is used as a plain prefix, so a base ending in "/" yields
     * base + "updates.xml" and base + version + ".zip".
     */
    public boolean checkSoftwareUpdates(String updatesUrl) {
    	
    	Main.logger.info("Checking for software updates...");
    	
        File downloadDir = new File(Main.homePath, "download");
        
        if (!downloadDir.exists()) {
            // mkdir creates only the last level, so Main.homePath must already exist.
            downloadDir.mkdir();
        }

        URL url = null;

        boolean result = false;
        HttpURLConnection conn = null;
        try {
            Main.logger.debug("Retrieving update list from the update update site...");
            url = new URL(updatesUrl + "updates.xml");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            InputStream is = conn.getInputStream();

            String currentVersion = Main.getVersion();

            // the update list comes from the network, so DTDs and external entities are refused
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(is);
            List<String> downloadFiles = new ArrayList<String>();

            // select all update elements
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The relative XPath "update" selects only direct children of the root element,
            // whatever the root is called.
            NodeList updatesList = (NodeList) xpath.evaluate("update",
                    doc.getDocumentElement(),
                    XPathConstants.NODESET);

            String lastUpdatedVersion = null;
            
            // Every listed version newer than the current one is queued in document order. For
            // example, current 1.2 with entries 1.1, 1.3, 1.4 queues 1.3.zip and then 1.4.zip.
            for (int i = 0; i < updatesList.getLength(); i++) {
                Element node = (Element) updatesList.item(i);
                if (compareVersions(currentVersion, node.getAttribute("version")) < 0) {
                    downloadFiles.add(node.getAttribute("version") + ".zip");
                    // Holds the last newer version in document order, which is not necessarily the
                    // highest one.
                    lastUpdatedVersion = node.getAttribute("version");
                }
            }

            // temp_version.txt receives that version as bytes in the platform default charset,
            // replacing its earlier contents.
            if (lastUpdatedVersion != null) {
            	File tempVersion = new File(Main.homePath, "temp_version.txt");
            	if (!tempVersion.exists()) {
            		tempVersion.createNewFile();
            	}
            	Files.write(lastUpdatedVersion.getBytes(), tempVersion);
            }
            
            is.close();
            // Clearing conn here means IOExceptions from the download phase take the plain logging
            // branch below, and the finally block skips disconnect.
            conn = null;
            
            if (downloadFiles.size() > 0) {
                Main.logger.debug("Update list received. {} update(s) found.", downloadFiles.size());
                // Each zip is downloaded, extracted into downloadDir and deleted before the next
                // one. A failure leaves the loop, skips the remaining zips and leaves result
                // false.
                for (String file : downloadFiles) {
                	Main.logger.info("Downloading file {}...", file);
                    downloadFile(new URL(updatesUrl + file), new File(downloadDir, file));
                    Main.logger.debug("Extracing file(s)...");
                    extractZipFile(new File(downloadDir, file), downloadDir);
                    new File(downloadDir, file).delete(); // delete downloaded zip item  
                }
                Main.logger.info("Application software update downloaded");
                result = true;
            } else {
                Main.logger.info("The application is up to date");
            }
        } catch (IOException e) {
            // Only errors from the update-list request arrive here with conn set; the server's
            // error body is logged in place of the exception.
            if (conn != null) {
                try {
                    InputStream es = conn.getErrorStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    Utils.copy(es, buf);

                    Main.logger.warn("Error requesting xml file: {}", new String(buf.toByteArray()));
                } catch (Exception ee) {
                    Main.logger.warn("Software update error: " + e.getMessage(), ee);
                }
            } else {
                Main.logger.warn("Software update error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            // Also catches parse errors, the IllegalStateException from extractZipFile and the
            // NumberFormatException from compareVersions.
            Main.logger.warn("Software update error: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * For http, a HEAD request compares the remote Last-Modified and Content-Length with the local
     * file; a GET with a Range header then fetches from the resume point. Returns false only when
     * the local file already matches.
     */
    private boolean downloadFile(URL url, File destPath) throws IOException {
    	
    	// Any protocol other than http, https included, is fetched whole with no resume.
    	if (!url.getProtocol().equalsIgnoreCase("http")) {
    		downloadFileFully(url, destPath);
    		return true;
    	}
    	
    	HttpURLConnection conn = null;
    	try {
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setRequestMethod("HEAD");
    		
            String contentType = conn.getContentType();
            // Responses whose content type does not start with application/zip, or that lack
            // Last-Modified, are rejected before anything is written.
            if (!contentType.toLowerCase().startsWith("application/zip")) {
                throw new IOException("Downloadable data be application/zip");
            }
            if (conn.getLastModified() == 0) {
            	throw new IOException("Cannot retrieve last modification date");
            }
            Date lastModified = new Date(conn.getLastModified());
            long fileSize = conn.getContentLength();

            if (destPath.exists()) {
            	Main.logger.debug("Current file date: {}", new Date(destPath.lastModified()));
            }
            Main.logger.debug("Remote file date: {}", lastModified);
    		// The HEAD connection is released before the GET is opened.
    		conn.disconnect();
    		conn = null;
    		
    		FileOutputStream out = null;
    		long resumeFrom;
    		try {
    			// A local modification time equal to the remote Last-Modified marks a partial copy
    			// of the same file. For example, with a remote size of 1000 bytes, 400 local bytes
    			// resumes with Range bytes=400-, and 1000 local bytes is up to date. Any other
    			// time restarts from zero and truncates the file.
    			if (destPath.lastModified() != lastModified.getTime()) {
    				out = new FileOutputStream(destPath);
    				Main.logger.debug("Starting downloading from the beginning");
    				resumeFrom = 0;
    			} else if (fileSize == destPath.length()) {
    				Main.logger.info("File {} is up to date", url);
    				return false;
    			} else {
    				out = new FileOutputStream(destPath, true);
    				Main.logger.debug("Resuming file from {}", destPath.length());
    				resumeFrom = destPath.length();
    			}
    			conn = (HttpURLConnection) url.openConnection();
    			conn.setRequestMethod("GET");
    			conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
    			Utils.copy(conn.getInputStream(), out);
    			return true;
    		} finally {
    			if (out != null) {
    				try { out.close(); } catch (IOException e) {}
    				// The remote Last-Modified is stamped even after a failed copy, which is what
    				// lets the next call recognise the partial file and resume.
    				destPath.setLastModified(lastModified.getTime());
    			}
    		}
    	}
    	finally {
    		if (conn != null) {
    			conn.disconnect();
    		}
    	}
    }
    
    /**
     * Opens the URL with default settings and streams it into destPath, replacing any existing
     * file; both streams are closed quietly.
     */
    private void downloadFileFully(URL url, File destPath) throws IOException {
        InputStream downloadStream = null;
        FileOutputStream fileStream = null;
        try {
            URLConnection conn = url.openConnection();
            downloadStream = conn.getInputStream();
            fileStream = new FileOutputStream(destPath);
            Utils.copy(downloadStream, fileStream);
        } finally {
            if (downloadStream != null) {
                try { downloadStream.close(); } catch (IOException e) {}
            }
            if (fileStream != null) {
                try { fileStream.close(); } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Unpacks every entry into destDir and creates parent directories as needed. Any failure is
     * rethrown as an IllegalStateException naming the zip, and files already written stay in
     * place.
     */
    private void extractZipFile(File zipFile, File destDir) {
    	ZipFile archiveFile = null;  
    	try {
    		archiveFile = new ZipFile(zipFile);
    		Enumeration<? extends ZipEntry> zippedFileList = archiveFile.entries();  
    		while (zippedFileList.hasMoreElements()) {
    			ZipEntry entry = zippedFileList.nextElement();
    			String entryName = entry.getName();
    			if (linux) {
    				// On Linux, backslash separators in entry names become slashes so that nested
    				// paths map to directories.
    				entryName = entryName.replace('\\', '/');
    			}
    			Main.logger.debug("Extracting file {}...", entryName);
    			try {
    				// Checked before anything is created, so a single entry that resolves outside
    				// destDir aborts the whole extraction.
    				File target = resolveEntry(destDir, entryName);
    				if (entry.isDirectory()) {
    					target.mkdir(); // нам не важен порядок поступления имен имя директории может придти без имени вложенных файлов
    					continue;
    				}
    				File parentDir = target.getParentFile();
    				if (!parentDir.exists()) {
    					parentDir.mkdirs();
    				}
    				InputStream zipStream = null;
    				FileOutputStream out = null;
    				try {
    					zipStream = archiveFile.getInputStream(entry);
    					if (zipStream == null) {
    						throw new IOException("NULL input stream for file " + entryName);
    					}
    					out = new FileOutputStream(target);
    					// Shell scripts on Linux go through Utils.copyFixCRLF; all other entries
    					// are copied byte for byte.
    					if (linux && entryName.endsWith(".sh")) {
    						Utils.copyFixCRLF(zipStream, out);
    					} else {
    						Utils.copy(zipStream, out);
    					}
				        
    				} finally {
    					if (zipStream != null) {
							try {
								zipStream.close();
							} catch (IOException e) { }
    					}
    					if (out != null) {
							try {
								out.close();
							} catch (IOException e) { }    						
    					}
    				}
    			} catch (IOException e) {
    				// Adds the entry and archive names, then falls through to the outer handler
    				// below.
    				throw new IOException(String.format("Error extracting file %s from %s", entryName, zipFile.getName()), e);
    			}
    		}
    	} catch (IOException e) {
    		Main.logger.warn("Zip file is corrupted: {}", e.getLocalizedMessage());
    		throw new IllegalStateException("Zip file is corrupted: " + zipFile.getName(), e);
    	} finally {
    		if (archiveFile != null) {
    			try {
    				archiveFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    
    /**
     * Both paths are canonicalised, which resolves ".." and symbolic links, before the prefix
     * test, so an entry "../x" lands beside destDir and is rejected. Path.startsWith compares
     * whole name elements, so a sibling "download2" does not count as inside "download".
     */
    private File resolveEntry(File destDir, String entryName) throws IOException {
        File base = destDir.getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Entry " + entryName + " is outside of " + destDir.getPath());
        }
        return target;
    }
    
    /**
     * Compares dot-separated numeric versions part by part. "1.2" vs "1.10" gives -1 because 2 <
     * 10, and when all shared parts are equal the longer version is greater, so "1.2" vs "1.2.1"
     * gives -1. A non-numeric part throws NumberFormatException.
     */
    private int compareVersions(String a, String b) throws NumberFormatException {
        StringTokenizer t1 = new StringTokenizer(a, ".");
        StringTokenizer t2 = new StringTokenizer(b, ".");
        while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
            int v1 = Integer.parseInt(t1.nextToken());
            int v2 = Integer.parseInt(t2.nextToken());
            if (v1 < v2) {
            	return -1;
            } else if (v1 > v2) {
            	return 1; 
            }
        }
        if (t1.hasMoreTokens()) {
            return 1;
        }
        if (t2.hasMoreTokens()) {
        	return -1;
        }
        return 0;
    }
    
    /**
     * Polls once a second until Main reports that startup is over, then waits INITIAL_DELAY before
     * the first check.
     */
    public void run() {
    	Main.logger.info("Software updater thread started.");
    	try {
    		while (Main.isStarting()) {
    			Thread.sleep(1000);
    		}
    		Thread.sleep(INITIAL_DELAY);
    		// Checks the worker's own interrupt flag; an interrupt that arrives during a sleep
    		// exits through the catch below instead.
    		while(!thread.isInterrupted()) {
    			boolean swUpdated = checkSoftwareUpdates(config.getUpdates().getUrl());
    			// After a successful download the loop always ends, so each run of the thread
    			// installs at most one update.
    			if (swUpdated) {
					// In cashier mode the user is only notified, and nothing restarts here.
					if (config.getRunMode() == XmlRunMode.cashier) {
						notifyManager.replaceNotification(
								new NotificationManager.Notification(MARKER, 
										TextResources.getString("msg.has_sw_updates"),
										true));
						
						break;
					}
					if (config.isYourselfService()) {
						Main.logger.info("Waiting for user inactivity...");
						// In self-service mode, 180,000 ms (three minutes) of inactivity makes the
						// listener exit the application with restartOrUpgrade. Outside both modes,
						// the loop ends without further action.
						inactivity.addTimer(180_000L, false, new InactivityListener());
					}
					break;
    			}
    			Thread.sleep(SOFTWARE_CHECK_PERIOD);
    		}
    	}
    	catch(InterruptedException e) {	
    	}
    	Main.logger.info("Software updater thread stopped.");
    }
    
	private static class InactivityListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Main.exitApplication(Main.ShutdownReason.restartOrUpgrade);
		}
	}
}
