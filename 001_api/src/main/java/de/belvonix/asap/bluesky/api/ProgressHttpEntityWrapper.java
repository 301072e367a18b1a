/*
 * Reports upload progress for an Apache HttpClient request body. writeTo sends the wrapped
 * entity's output through a counting stream. After every write, that stream passes the callback
 * the percent of the content length sent so far.
 */
package de.belvonix.asap.bluesky.api;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Helper class to catch write progress from http requests
 *
 */
class ProgressHttpEntityWrapper extends HttpEntityWrapper {
	
	private final ProgressCallback progressCallback;


	public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback progressCallback) {
		super(entity);
		this.progressCallback = progressCallback;
	}


	public interface ProgressCallback {
		public void progress(float progress);
	}
	
	
	@Override
	public void writeTo(OutputStream out) throws IOException {
		// A stream that is already a ProgressFilterOutputStream is passed through unchanged, so
		// its bytes are counted once, by that stream's own callback.
		this.wrappedEntity.writeTo( out instanceof ProgressFilterOutputStream ? out :
			new ProgressFilterOutputStream( out, progressCallback, getContentLength() ) );
	}
	
	
	static class ProgressFilterOutputStream extends FilterOutputStream {
	    private long transferred;
	    private long totalBytes;
	    private final ProgressCallback progressCallback;
	 
	    ProgressFilterOutputStream( OutputStream out, ProgressCallback progressCallback, long totalBytes ) {
	        super( out );
	        this.progressCallback = progressCallback;
	        transferred = 0L;
	        this.totalBytes = totalBytes;
	    }
	 
	    @Override
	    public void write( byte[] b, int off, int len ) throws IOException {
	        out.write( b, off, len );
	        transferred += len;
	        progressCallback.progress( getCurrentProgress() );
	    }
	 
	    @Override
	    public void write( int b ) throws IOException {
	        out.write( b );
	        transferred++;
	        progressCallback.progress( getCurrentProgress() );
	    }
	    
	    private float getCurrentProgress() {
	    	// Returns a percent, not a fraction: 512 of 2048 bytes gives 0.25 * 100 = 25.0.
	    	return ( (float)transferred / (float)totalBytes ) * 100;
	    }
	}
}
