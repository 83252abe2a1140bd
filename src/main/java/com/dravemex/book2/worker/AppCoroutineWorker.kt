/*
 * Adapts a suspending doWork to the future-returning contract of ListenableWorker. startWork
 * builds a future with CallbackToFutureAdapter and launches doWork in the worker's own scope, and
 * that coroutine completes the future. When WorkManager stops the worker, onStopped cancels the
 * Job. setForeground and setProgress turn WorkManager's async futures into suspend calls.
 */
package com.dravemex.book2.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.DirectExecutor
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * This is the base for workers written as a suspend function. doWork runs on Dispatchers.Default
 * in a scope tied to this worker's Job. Its result or exception completes the future that
 * WorkManager waits on.
 */
abstract class AppCoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    /**
     * This is the parent of coroutineScope, so cancelling it cancels doWork and every coroutine a
     * subclass launches in that scope.
     */
    private val job = Job()
    protected val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    private fun launchWork(
        worker: AppCoroutineWorker,
        completer: CallbackToFutureAdapter.Completer<Result>
    ): Job {
        return worker.coroutineScope.launch {
            try {
                val result = doWork()
                completer.set(result)
            } catch (t: Throwable) {
                completer.setException(t)
            }
        }
    }


    override fun startWork(): ListenableFuture<Result> {
        // getFuture runs the lambda at once, so the coroutine is already launched when the future
        // is handed back to WorkManager.
        return CallbackToFutureAdapter.getFuture { completer ->
            launchWork(this, completer)
        }
    }

    /**
     * The value returned completes the future, and a thrown exception fails it.
     */
    abstract suspend fun doWork(): Result

    /**
     * Cancelling the job stops doWork at its next suspension point.
     */
    open fun cancelWork() {
        job.cancel("Task is canceled")
        coroutineScope.cancel()
    }

    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        val foregroundAsync = setForegroundAsync(foregroundInfo)

        // If the future is already done, this path returns or throws at once without suspending.
        if (foregroundAsync.isDone) {
            try {
                foregroundAsync.get()
            } catch (e: ExecutionException) {
                // The ExecutionException is unwrapped, so the caller sees the original failure.
                throw e.cause ?: e
            }
            return
        }

        // Suspend until the future completes
        return suspendCancellableCoroutine { continuation ->
            foregroundAsync.addListener(
                ForegroundResumer(continuation, foregroundAsync),
                DirectExecutor.INSTANCE
            )
        }
    }

    suspend fun setProgress(data: Data) {
        val progressAsync = setProgressAsync(data)

        if (progressAsync.isDone) {
            try {
                progressAsync.get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
            return
        }
        // Suspend until the future completes
        return suspendCancellableCoroutine { continuation ->
            progressAsync.addListener(
                ProgressResumer(
                    continuation,
                    progressAsync
                ), DirectExecutor.INSTANCE
            )
        }
    }

    /**
     * This is final, so a stop always goes through cancelWork. Subclasses change what a stop does
     * by overriding cancelWork.
     */
    final override fun onStopped() {
        cancelWork()
        super.onStopped()
    }

    /**
     * Runs on DirectExecutor, on whichever thread completes the future. It resumes the suspended
     * caller or cancels it if the future was cancelled.
     */
    private class ForegroundResumer(
        private val continuation: CancellableContinuation<Unit>,
        private val future: ListenableFuture<Void>
    ) : Runnable {
        override fun run() {
            try {
                future.get()
                continuation.resume(Unit)
            } catch (throwable: Throwable) {
                // This unwraps the ExecutionException that get throws. The test below is on the
                // thrown exception itself, so a cancelled future cancels the continuation rather
                // than failing it.
                val cause = throwable.cause ?: throwable
                when (throwable) {
                    is CancellationException -> continuation.cancel(cause)
                    else -> continuation.resumeWithException(cause)
                }
            }
        }
    }

    /**
     * Does the same job as ForegroundResumer, but for setProgress.
     */
    private class ProgressResumer(
        private val continuation: CancellableContinuation<Unit>,
        private val future: ListenableFuture<Void>
    ) : Runnable {
        override fun run() {
            try {
                future.get()
                continuation.resume(Unit)
            } catch (throwable: Throwable) {
                val cause = throwable.cause ?: throwable
                when (throwable) {
                    is CancellationException -> continuation.cancel(cause)
                    else -> continuation.resumeWithException(cause)
                }
            }
        }
    }
}
