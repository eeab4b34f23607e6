package com.caltavia.ttplugins.core.common.httpconnector;

import android.os.StatFs;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnector {
	private int mContentLength;
	private int mTotal;
	private static final String TAG = "HttpConnector";
	private static final int DEFAULT_TIMEOUT = 30000;
	private ConnectorStatus mStatus = ConnectorStatus.NotInitialized;
	private boolean mHadIOException = false;
	private int mResponseCode;//its used for checking the cases like 304 Not Modified
	private final boolean mWorkWithHttps;
	private final String mUrlPrefix;
	
	public HttpConnector(boolean https)
	{
	    mWorkWithHttps = https; 
	    mUrlPrefix = https ? "https://" : "http://";
	    // This stays at 500 until a download method reads a real response code. getData and
	    // postData never update it.
	    mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;//default value - until we successfully make a connection and check its response code
	}
	
	private volatile HttpURLConnection mConnection = null;

	public Pair<Integer, String> getData(String url, int timeout, boolean verifyCertificate )
	{
		Log.d(TAG, "getData: " + url + " shouldVerifyCert=" + verifyCertificate + " mWorkWithHttps=" + mWorkWithHttps);

		HttpURLConnection urlConnection = null;

		try {
			String urlToUse = getResourcePath( url );
            URL requestUrl = new URL(urlToUse);
    		urlConnection = (HttpURLConnection) requestUrl.openConnection();

			// Here the trust manager is installed for every https request, whatever
			// verifyCertificate says; the flag only adds the issuer-name test. The download
			// methods install it only when the flag is true.
			if(mWorkWithHttps) //becasue only in this case need to override certificates
			{
			    Log.d(TAG, "getData: add trust mgr");
				verifyCertificate((HttpsURLConnection) urlConnection, verifyCertificate);
			}
			else
			{
			    Log.d(TAG, "getData: not adding trust mgr");
			}

			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("content-type", "application/json");
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setUseCaches (false);
			urlConnection.setDoOutput(false);

			//connect
			urlConnection.connect();

			//read the result from the server
			BufferedReader reader = new BufferedReader(new InputStreamReader( responseBody(urlConnection) ));
			StringBuilder stringBuilder = new StringBuilder();

			String line = null;
			try {
			   while ((line = reader.readLine()) != null) {
			       stringBuilder.append(line);
			   }
			   reader.close();
			} catch (IOException e) {
			   e.printStackTrace();
			   throw e;
			}

			System.out.println(stringBuilder.toString());

			// readLine drops line breaks, so a multi-line body comes back joined into one line. A
			// read error mid-body gives 400 with its message.
			return new Pair<Integer, String>(urlConnection.getResponseCode(), stringBuilder.toString() );
		}
        catch (MalformedURLException e) {
            Log.e(TAG, "getData MalformedURLException: " + e.getMessage() );
            return new Pair<Integer, String>(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage() );
        }
		catch (Exception e) {
			Log.e(TAG, "getData IOException: " + e.getMessage());
			return new Pair<Integer, String>(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage() );
		} finally {
			if( urlConnection != null )
				urlConnection.disconnect();
		}
	}

	/**
	 * An error status has its body on the error stream, which is null when there is none.
	 */
	private static InputStream responseBody(HttpURLConnection connection) throws IOException
	{
		InputStream body = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
		return body != null ? body : new ByteArrayInputStream(new byte[0]);
	}

	public Pair<Integer, String> postData(String url, String parameters, int timeout, boolean verifyCertificate)
	{
		Log.d(TAG, "postData: " + url + " shouldVerifyCert="+verifyCertificate + " mWorkWithHttps="+mWorkWithHttps);

		HttpURLConnection urlConnection = null;
		
		try {
			String urlToUse = getResourcePath(url);

			//create the url
			URL requestUrl = new URL(urlToUse);

			urlConnection = (HttpURLConnection) requestUrl.openConnection();

			if(mWorkWithHttps) //becasue only in this case need to override certificates
			{
			    Log.d(TAG, "postData: add trust mgr");
				verifyCertificate((HttpsURLConnection) urlConnection, verifyCertificate);
			}
			else
			{
			    Log.d(TAG, "postData: not adding trust mgr");
			}

			//set some connection properties
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("content-type", "application/json" );
			byte[] postBody = parameters.getBytes(StandardCharsets.UTF_8);
			urlConnection.setRequestProperty("content-length", Integer.toString(postBody.length));
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setUseCaches (false);
			urlConnection.setDoOutput(true);

			// The request is connected before the body is written. The response is read only after
			// the output stream is closed.
			urlConnection.connect();

			//send the data to the server
			DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());

			output.write(postBody);
			output.flush();
			output.close();

			//read the result from the server
			BufferedReader reader = new BufferedReader(new InputStreamReader( responseBody(urlConnection) ));
			StringBuilder stringBuilder = new StringBuilder();

			String line = null;
			try {
			   while ((line = reader.readLine()) != null) {
			       stringBuilder.append(line);
			   }
			   reader.close();
			} catch (IOException e) {
			   e.printStackTrace();
			   throw e;
			}

			System.out.println(stringBuilder.toString());

			return new Pair<Integer, String>(urlConnection.getResponseCode(), stringBuilder.toString());
		}
		catch (MalformedURLException e) {
			Log.e(TAG, "postData MalformedURLException: " + e.getMessage());
			return new Pair<Integer, String>(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "postData IOException: " + e.getMessage());
			return new Pair<Integer, String>(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
		} finally {
			if( urlConnection != null )
				urlConnection.disconnect();
		}
	}
	
	public boolean startDownload( String url, String destinationPath, boolean verifyCertificate )
	{       
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        if( fileName.contains("?"))
        {
        	fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        
    	String destinationFile = destinationPath + "/" + fileName;

    	return downloadToFile(url, destinationFile, null, verifyCertificate, DEFAULT_TIMEOUT);
	}
	/**
	 * This overload never adds the issuer-name test.
	 */
	public boolean startDownload( String url, String destinationPath ) 
	{
		return startDownload(url, destinationPath, false);	
	}
	/**
	 * Unlike the overload above, this keeps any query string in the file name.
	 */
	public boolean startDownload( String url, String destinationPath, Map<String, String> headers, boolean verifyCertificate ) 
	{               
        String fileName = url.substring(url.lastIndexOf('/') + 1);

    	String destinationFile = destinationPath + "/" + fileName;

		return downloadToFile(url, destinationFile, headers, verifyCertificate, DEFAULT_TIMEOUT);
	}
	
	/**
	 * The system trust check runs first on every handshake, so a chain the platform rejects always
	 * fails. The issuer-name test runs only when shouldVerifyCert is true: at least one
	 * certificate in the chain must have an issuer DN containing "amazon", compared
	 * case-insensitively. The trust manager is bound to this connection only.
	 */
	private void verifyCertificate(final HttpsURLConnection connection, final boolean shouldVerifyCert) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
	    Log.d(TAG, "verifyCertificate: ");
	    // System trust manager, used to validate the certificate chain
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        final X509TrustManager defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

	    // Trust manager that validates the chain and, if asked, requires an amazon issued certificate
        TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            public void checkClientTrusted( X509Certificate[] certs, String authType) {
            }
            
            public void checkServerTrusted( X509Certificate[] certs, String authType) throws CertificateException {
                defaultTrustManager.checkServerTrusted(certs, authType);
                if(!shouldVerifyCert)
                { 
                    return;
                }
                
                StringBuilder sb = new StringBuilder();
                sb.append("verifyCertificate:Certificate for connection with url:");
                sb.append( connection.getURL().toString() );
                sb.append(" and CertNames:");
                
                boolean allow = false;
                for( X509Certificate cert : certs ) //find amazon certificate
                {
                    Log.d(TAG, "verifyCertificate: " + cert.getIssuerDN().getName());
                    if ( cert.getIssuerDN().getName().toLowerCase().contains("amazon") )
                    {
                        sb.append( cert.getIssuerDN().getName() );
                        sb.append( "..." );
                        allow = true;
                    }
                }
                
                if( !allow )
                {
                    Log.d(TAG, "verifyCertificate:TrustManager::checkServerTrusted - FAILED");
                    sb.append(" ..FAILED!");
                    throw new CertificateException( sb.toString() );
                }
                Log.d(TAG, "verifyCertificate:TrustManager::checkServerTrusted - SUCCESS");
                sb.append(" ..SUCCESS!");
                Log.v(TAG, sb.toString() );
            }
        } };
         
         
        // Install the trust manager
        SSLContext sc = SSLContext.getInstance("SSL"); 
        sc.init(null, trustManagers, new SecureRandom()); 
        connection.setSSLSocketFactory(sc.getSocketFactory());
	}
	
	/**
	 * The file is created only after a 200 and the space check. A 304 returns true without
	 * touching the file. The body goes to a ".part" file that replaces the file only once it is
	 * complete, so a failed or cancelled download keeps the earlier copy. A cancel seen inside the
	 * read loop closes both streams, deletes the partial file and returns false.
	 */
	public boolean downloadToFile( String url, String destinationFile, Map<String, String> headers, boolean verifyCertificate, int timeout )
	{
		Log.d(TAG, "downloadToFile: " + url + " shouldVerifyCert=" + verifyCertificate + " mWorkWithHttps=" + mWorkWithHttps);

		String urlToUse = getResourcePath( url );

		// This is reset on every call, so a cancel from a previous download does not carry over.
		mIsCancelled = false;

		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection connection = null;
		File partFile = new File(destinationFile + ".part");
		try {
			//create the url
			URL requestUrl = new URL(urlToUse);

			connection = (HttpURLConnection) requestUrl.openConnection();

			if(mWorkWithHttps && verifyCertificate ) //becasue only in this case need to override certificates
			{
				verifyCertificate((HttpsURLConnection) connection, verifyCertificate);
			}
            
			if( headers != null )
			{
				for (Map.Entry<String, String> header : headers.entrySet() )
				{
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			connection.connect();

			
			mResponseCode = connection.getResponseCode();
			// Response HTTP_NOT_MODIFIED (304, "Not Modified") means we already have latest version of the file
			if (mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED )
			{
				Log.d( TAG, "resource wasn't modified, no need to download");
				mConnection = connection;
				mStatus = ConnectorStatus.Ready;
				return true;//we succeeded - although we didnt write anything to file
			}
			else if (mResponseCode != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
				mStatus = ConnectorStatus.Failed;
				return false;
			}
			
			mContentLength = connection.getContentLength();
			if( mContentLength > 0 )
			{
				File destFile = new File( destinationFile );
				StatFs stat = new StatFs(destFile.getParent());
				// Both factors are cast to long before multiplying, so a large volume does not
				// overflow int. The content length is compared with the volume's free space. An
				// unknown length (-1) skips the check.
				long capacity = (long)stat.getBlockSize()*(long)stat.getAvailableBlocks();
				
				if( capacity < mContentLength )
				{
					mHadIOException = true;
					return false;
				}
			}

			
			mConnection = connection;

			in = connection.getInputStream();
			out = new FileOutputStream(partFile);

			byte[] buffer = new byte[1024 * 4];
			mTotal = 0;
			int bytesRead;
			while (-1 != (bytesRead = in.read(buffer))) {
				
				if( mIsCancelled )
				{
					out.close();
					in.close();
					boolean deleted = partFile.delete();
					if( !deleted )
					{
						Log.v( TAG, "deletion of : " + destinationFile + " failed!");
					}
					return false;
				}
				// mTotal counts bytes written so far in this download.
				mTotal += bytesRead;
				out.write(buffer, 0, bytesRead);
			}
			out.close();
			if( !partFile.renameTo(new File(destinationFile)) )
				throw new IOException("could not replace " + destinationFile);

			mStatus = ConnectorStatus.Ready;
			return true;
		}
		catch ( Exception e) {
			e.printStackTrace();

			Log.e(TAG, "startDownload: " + e.getMessage() );
			mStatus = ConnectorStatus.Failed;
			mHadIOException = (e instanceof IOException);
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException ex) {
			}
			partFile.delete();
			// The connection is always cleared here, so getHeader returns null once downloadToFile
			// has returned.
			mConnection = null;
			if( connection != null )
			    connection.disconnect();
		}
	}
	/**
	 * Returns null whenever no connection is stored.
	 */
	public String getHeader(String key )
	{
		if( mConnection == null )
		{
			return null;
		}

		return mConnection.getHeaderField(key);
	}

	private volatile boolean mIsCancelled = false;

	/**
	 * These overloads return the body as a string, or null for a 304, any other non-200 status, or
	 * any exception.
	 */
	public String startDownload( String url, boolean verifyCertificate )
	{
		return startDownload( url, null, verifyCertificate, DEFAULT_TIMEOUT );
	}
	public String startDownload( String url )
	{
		return startDownload( url, null, false, DEFAULT_TIMEOUT );
	}
	public String startDownload( String url, int timeout )
	{
		return startDownload( url, null, false, timeout );
	}
	public String startDownload( String url, Map<String, String> headers ) 
	{
		return startDownload( url, headers, false, DEFAULT_TIMEOUT );
	}


	private String removeProtocolPrefix(String url)
	{
		int idx = url.indexOf("://");
		if( idx == -1 )
		{
			return url;
		}
		return url.substring(idx+3);//we need to remove the protocol prefix which is "http"/"s" plus 3 more for terminators "://" so add 3
	}
	
	private String getResourcePath( String url )//enable it to count on http/https
	{
		if( !url.startsWith("http://") && !url.startsWith("https://") ) //if url has no https and http then it means someone relies on us to decide
		{
			return mUrlPrefix + url;
		}
		
		if( !url.startsWith(mUrlPrefix) ) //e.g. someone give https but we need only http
		{
			//strip the given protocol and use ours
			return mUrlPrefix + removeProtocolPrefix(url);
		}
		
		//if we go to here it means we have an url that matches our requirement (http/s as expected)
		return url;
	}
	/*
	 * headers - list of headers to send
	 * verifyCertificate - if https, verify the server certificate
	 */

	public String startDownload( String url, Map<String, String> headers, boolean verifyCertificate, int timeout ) 
	{
		Log.d(TAG, "startDownload: " + url + " shouldVerifyCert=" + verifyCertificate + " mWorkWithHttps=" + mWorkWithHttps);
		String urlToUse = getResourcePath(url);
		
		InputStream in = null;
		HttpURLConnection connection = null;
		try {

			//create the url
			URL requestUrl = new URL(urlToUse);
			
			connection = (HttpURLConnection) requestUrl.openConnection();
			
			if(mWorkWithHttps && verifyCertificate ) //becasue only in this case need to override certificates
			{
				Log.d(TAG, "SSLException::verifyCertificate");
				verifyCertificate((HttpsURLConnection) connection, verifyCertificate);
			}
			
			
			if( headers != null )
			{
				for (Map.Entry<String, String> header : headers.entrySet() )
				{
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			connection.connect();

			// expect HTTP 200 OK
			mResponseCode = connection.getResponseCode();
			// Response HTTP_NOT_MODIFIED (304, "Not Modified") means we already have latest version of the file
			if (mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED )
			{
				Log.d( TAG, "resource wasn't modified, no need to download");
				mConnection = connection;
				return null;
			}
			else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
				return null;
			}
			
			mConnection = connection;

			in = connection.getInputStream();					
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024 * 4];
			mTotal = 0;
			int bytesRead;
			
			 while((bytesRead = in.read(buffer)) != -1 )
			 {
				 out.write(buffer, 0, bytesRead);
			 }
		
			return out.toString();				
		}
		catch ( Exception e) {
			e.printStackTrace();
            
			Log.e(TAG, "startDownload: " + e.getMessage() );
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
			}
			
			if( connection != null )
			{
				connection.disconnect();
			}
		}
	}
}
