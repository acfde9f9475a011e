package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unwraps a buffered server reply. The reply starts with a compression flag and the unpacked
 * length; the payload follows at offset 5, gzip packed when the flag is set. Reads serve the
 * unpacked payload.
 */
public final class WrappedInputStream extends InputStream
{
	private final ByteArrayInputStream payload;

	public WrappedInputStream(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			out.write(buf, 0, n);
		}
		final byte[] reply = out.toByteArray();
		if (reply.length < 5)
		{
			throw new IOException("wis=" + reply.length);
		}
		final int len = AppException.readBigEndian(4, reply, 1);
		if (len < 0)
		{
			throw new IOException(new StringBuffer("BUL=").append(len).toString());
		}
		if (reply[0] != 0)
		{
			final byte[] plain = new DeflateDecoder().inflate(reply, 5, new byte[len]);
			this.payload = new ByteArrayInputStream(plain);
		}
		else
		{
			this.payload = new ByteArrayInputStream(reply, 5, Math.min(len, reply.length - 5));
		}
	}

	public final int read() throws IOException
	{
		return payload.read();
	}

	public final int read(final byte[] b, final int off, final int len) throws IOException
	{
		return payload.read(b, off, len);
	}

	public final int available() throws IOException
	{
		return payload.available();
	}
}
