/*
 * Wraps an OutputStream so each write and flush runs as a task on the given executor, and the
 * caller waits at most a fixed number of milliseconds for it. Interrupts, task failures and
 * timeouts all reach the caller as IOException subtypes. close can shut the executor down before
 * closing the wrapped stream.
 */
package de.brilaro.httpclient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import de.brilaro.core.concurrent.Interrupt;

/**
 * Just delegates all write operations to the delegate, but times them all out.
 */
public class TimedOutputStream extends OutputStream {
   
   private final ExecutorService exec;
   private final OutputStream stream;
   private long toWrite; // to timeout before each write
   private long toClose; // to timeout before close
   private boolean destroyPool;
   
   /**
    * One timeout in milliseconds serves as both the per-operation wait and the close wait.
    */
   public TimedOutputStream(ExecutorService exec, OutputStream stream,long timeout, boolean destroyPool) {
      toClose = timeout;
      toWrite=timeout;
      this.exec = exec;
      this.stream = stream;
      this.destroyPool = destroyPool;
   }
   
   public void write(int b) throws IOException {
      timed(() -> stream.write(b));
   }
   
   public void write(final byte[] b) throws IOException {
      timed(() -> stream.write(b));
   }
   
   public void write(byte[] b, int off, int len) throws IOException {
      timed(() -> stream.write(b, off, len));
   }
   
   public void flush() throws IOException {
      timed(stream::flush);
   }
   
   private void timed(Interrupt.ExceptionalRunnable<IOException> op) throws IOException {
      try {
         // The op is adapted to a Callable returning null, so its IOException comes out as the
         // cause of an ExecutionException.
         exec.submit(() -> {
            op.run();
            return null;
         }).get(toWrite, TimeUnit.MILLISECONDS);
         
      } catch (InterruptedException e) {
         // Keeps the interrupt flag set for callers further up.
         Thread.currentThread().interrupt();
         throw new InterruptedIOException();
      } catch (ExecutionException e) {
         throw new IOException(e);
      } catch (TimeoutException e) {
         // A wait that runs past toWrite ms is reported the same way socket timeouts are.
         throw new SocketTimeoutException();
      }
   }
   
   public void close() throws IOException {
      // Without pool ownership close does nothing, touching neither the executor nor the wrapped
      // stream.
      if (!destroyPool){
         return;
      }
      exec.shutdown();
      try {
         exec.awaitTermination(toClose, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         throw new InterruptedIOException();
      }finally {
          // Runs whether termination finished within toClose, ran out of time, or was interrupted.
          stream.close();
      }
   }
   
}
