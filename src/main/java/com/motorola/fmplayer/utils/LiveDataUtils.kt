/*
 * Kotlin-style wrappers over LiveData transformations: map and switchMap delegate to
 * Transformations, while zip merges two sources through a MediatorLiveData that recomputes its
 * value whenever either source emits.
 */
package com.motorola.fmplayer.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations

fun <I, O> LiveData<I>.map(
    mapFunction: (I) -> O
): LiveData<O> = Transformations.map(this, mapFunction)

fun <I, O> LiveData<I>.switchMap(
    mapFunction: (I) -> LiveData<O>
): LiveData<O> = Transformations.switchMap(this, mapFunction)

fun <I, J, O> LiveData<I>.zip(
    another: LiveData<J>,
    zipFunction: (I?, J?) -> O
): LiveData<O> = zipLiveData(this, another, zipFunction)

fun <I, J, O> zipLiveData(
    trigger: LiveData<I>,
    anotherTrigger: LiveData<J>,
    zipFunction: (I?, J?) -> O?
): LiveData<O> =
    MediatorLiveData<O>().also { data ->
        var lastI: I? = null
        var lastJ: J? = null
        // Each emission caches its value and recombines it with the other source's last value,
        // which stays null until that source first emits, so zipFunction must handle null inputs.
        data.addSource(trigger) { element ->
            lastI = element
            data.value = zipFunction(lastI, lastJ)
        }
        data.addSource(anotherTrigger) { element ->
            lastJ = element
            data.value = zipFunction(lastI, lastJ)
        }
    }
