package com.example.assistant;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-only host fix: the framework's MemoryMappedFileDataSource wraps a mapped file in a java.nio.DirectByteBuffer,
 * which a JVM refuses; this hands the digester the same bytes read at their position, so that
 * getPackageArchiveInfo can read a signed APK's certificates.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {

    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset,
            int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        // The data source's start in the file plus the requested offset gives the absolute read
        // position.
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        FileChannel channel = new FileInputStream(fd).getChannel();
        // A positional read may return fewer bytes than asked and does not move the channel. The
        // loop fills the buffer or stops at end of file (-1), which leaves it short.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) {
        }
        // The flip makes consume see exactly the bytes that were read.
        buffer.flip();
        Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
        // Needed when the digester's class is not public, even though the method is.
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
