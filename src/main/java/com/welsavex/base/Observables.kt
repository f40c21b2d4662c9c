/*
 * RxJava plumbing tied to Android loopers and lifecycles. Schedulers post work through a Handler,
 * either to the main looper or to one background HandlerThread. UpstreamObserver relays events
 * downstream, and SchedulerObserver additionally hops them onto a scheduler worker. DisposeScope
 * gathers subscriptions and disposes them at one lifecycle event. ResumeMapper and ResumeConsumer
 * supply the steps of a resume-time check whose final step calls onMenuToggled(false).
 */
package com.welsavex.base

import android.os.*
import androidx.lifecycle.*
import io.reactivex.rxjava3.core.*
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.*
import io.reactivex.rxjava3.functions.*
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicReference

/**
 * Each call makes a new Handler and scheduler; tasks run in post order on this looper's thread.
 */
private fun Looper.scheduler() = Schedulers.from(Handler(this)::post)

object MainSchedulers {
    fun get() = Looper.getMainLooper().scheduler()
}

object SchedulerPool {
    /**
     * The thread starts on first access of SchedulerPool, so all background work runs serially on
     * that one thread.
     */
    val thread = HandlerThread("background").apply { start() }
    val background = thread.looper.scheduler()
}

fun SourceObservable(scheduler: Scheduler) = Observable.just<Any>(0L).subscribeOn(scheduler)

fun MapObservable(source: Observable<Any>, id: Int, mapper: Function<Any, Any>) = source.map(mapper)

object ObservableOps {
    // Passes only items that the mapper turns into exactly true; false, null or any other result
    // is dropped.
    operator fun invoke(source: Observable<Any>, id: Int, mapper: Function<Any, Any>) = source.filter { mapper.apply(it) == true }

    fun scopeProvider(owner: LifecycleOwner, event: Lifecycle.Event) = DisposeScope(event).also { owner.lifecycle.addObserver(it) }
}

// Disposes what it holds when the owner's lifecycle reaches the event.
class DisposeScope(private val event: Lifecycle.Event) : LifecycleEventObserver {
    val disposables = CompositeDisposable()

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Other events are ignored. After the match the observer removes itself, so disposal
        // happens once.
        if (event != this.event) return
        disposables.dispose()
        source.lifecycle.removeObserver(this)
    }
}

class ScopeBinding(val scope: DisposeScope) {
    companion object { fun bind(provider: DisposeScope) = ScopeBinding(provider) }
}

/**
 * Errors go to RxJavaPlugins.onError because no error handler is given. Each subscription's
 * Disposable is added to the scope, so it is disposed along with the scope.
 */
fun ScopedObserver(scope: DisposeScope, consumer: Consumer<Any>) =
    LambdaObserver(consumer, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION) { scope.disposables.add(it) }

open class UpstreamObserver(protected val downstream: Observer<Any>) : AtomicReference<Disposable>(), Observer<Any>, Disposable {
    val task = AtomicReference<Disposable>()

    protected open fun deliver(event: Runnable) = event.run()
    /**
     * setOnce stores the upstream Disposable in this reference; a second one is disposed and
     * reported instead.
     */
    override fun onSubscribe(d: Disposable) { DisposableHelper.setOnce(this, d) }
    override fun onNext(t: Any) = deliver { downstream.onNext(t) }
    override fun onError(e: Throwable) = deliver { downstream.onError(e) }
    override fun onComplete() = deliver { downstream.onComplete() }
    override fun dispose() {
        DisposableHelper.dispose(this)
        DisposableHelper.dispose(task)
    }
    override fun isDisposed() = DisposableHelper.isDisposed(get())
}

class SchedulerObserver(downstream: Observer<Any>, scheduler: Scheduler) : UpstreamObserver(downstream) {
    private val worker = scheduler.createWorker()

    /**
     * Every event goes through the same worker, so events keep their order on the scheduler's
     * thread.
     */
    override fun deliver(event: Runnable) { worker.schedule(event) }
    override fun onSubscribe(d: Disposable) {
        super.onSubscribe(d)
        // Passing itself downstream lets a disposal from below reach both the upstream and the
        // worker.
        downstream.onSubscribe(this)
    }
    override fun dispose() {
        super.dispose()
        worker.dispose()
    }
}

fun SubscribeRunnable(upstream: Observer<Any>, id: Int, source: Observable<Any>) = Runnable { source.subscribe(upstream) }

// 5 maps the tick to the current skin, 6 a skin to whether it is locked.
fun ResumeMapper(id: Int) = Function<Any, Any> { if (id == 5) AppHelper.currentSkin() else (it as Skin).vipOnly && !Account.current.vip }

fun ResumeConsumer(id: Int, listener: MenuToggleListener) = Consumer<Any> { listener.onMenuToggled(false) }
