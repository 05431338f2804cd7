/*
 * Checks whether a data source resource can really be read, and sorts failures by scanning the
 * throwables that getTraceSequence yields for an error. checkAccess first refreshes the cache
 * entry for the id, then reads the resource. It logs the outcome and returns it unchanged. The two
 * predicates walk the same kind of trace and stop at the first matching entry.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal

import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.log.Log

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import std.None
import std.Result
import std.getTraceSequence
import std.datasource.DS
import std.datasource.DSErr
import std.datasource.DSErr.DSErrType
import std.datasource.DataSourcePool
import std.datasource.VFS
import std.datasource.abstractions.dao.Id
import std.datasource.implementations.DataSourceCache

object UtilAccess {
   @Throws(IOException::class)
   private fun checkNotEmpty(input: InputStream): Result<None, DSErr> {
      // read() returns -1 only at end of stream, so a stream with zero bytes is reported as
      // ResourceNotFound instead of passing.
      return if (input.read() != -1) {
         Result.none()
      } else {
         Result.err(DSErr(DSErrType.ResourceNotFound))
      }
   }

   @JvmStatic
   @Throws(InterruptedException::class)
   fun checkAccess(pool: DataSourcePool, id: Id): Result<None, DSErr> {
      // When the pool has no cache of its own, the VFS cache is used for the update.
      val cache = if (pool.cache.isPresent) pool.cache.get() else VFS.getCache()
      val ds = pool.getDataSource(id.dataSourceId).get()
      // flatMap runs the read only if updateId returned no error; otherwise updateId's error
      // becomes the result.
      val result = DataSourceCache.updateId(cache, pool, id).flatMap {
         // the resource counts as accessible only if at least one byte can be read
         DS.read(ds, id, ::checkNotEmpty)
      }
      // Both interrupt calls come before logging, so an interruption is handled before a failure
      // would be logged.
      Interrupt.check()
      if (result.hasErr()) {
         Interrupt.rethrow(result.err.asException())
         Log.e(this::class.java, "Check failed for " + id, result.err.asException())
      } else {
         Log.d(this::class.java, "Check succeeded for " + id)
      }

      return result
   }

   @JvmStatic
   fun isFileNotFoundError(throwable: Throwable): Boolean {
      val iterator = getTraceSequence(throwable).iterator()

      while (iterator.hasNext()) {
         val e = iterator.next()
         if (e is FileNotFoundException) {
            return true
         }

         // A DSErr in the trace counts only with type ResourceNotFound. Both this and
         // FileNotFoundException return true.
         if (e is DSErr && e.type === DSErrType.ResourceNotFound) {
            return true
         }
      }

      return false
   }

   @JvmStatic
   fun isAccessDeniedError(throwable: Throwable): Boolean {
      val iterator = getTraceSequence(throwable).iterator()

      while (iterator.hasNext()) {
         // Entries that are not DSErr are skipped. Both permission and authentication denial count
         // as access denied.
         val e = iterator.next() as? DSErr ?: continue
         if (e.type === DSErrType.PermissionDenied || e.type === DSErrType.AuthenticationDenied) {
            return true
         }
      }

      return false
   }
}
