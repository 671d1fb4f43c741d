/*
 * Exposes the bin-bluetooth native functions to JavaScript through one dispatcher registered with
 * UTSBridge. JS calls arrive as a numeric methodId plus a positional params array. Each branch
 * checks the argument count, casts the entries and calls the matching module function or
 * IScanner/IPeripheral method. Plain JSON objects are turned into typed option records along the
 * way, and JS callbacks are wrapped as Kotlin functions. Promise-returning calls are answered
 * later through a (res, err) callback taken from params, and the dispatcher itself returns null
 * for them.
 */
package uts.sdk.modules.binBluetooth

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString

/**
 * Holds no instance state; every member lives in the companion, so registration and the option
 * builders are called statically.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Converts a JS observe-options object into BleObserveOptions. onValue is required because
         * its cast has no null branch, while onSuccess and onError may be missing or null. Each
         * callback is wrapped once, and the wrapper is stored in the callback's fnJS. Passing the
         * same JS callback again therefore hands the native side the same function object instead
         * of a new one.
         */
        fun createUTSBleObserveOptions(options: UTSJSONObject): BleObserveOptions {
            return BleObserveOptions(
                // the native wrapper of a JS callback is created once and cached on the callback
                onValue = ((options.get("onValue") as UTSCallback).fnJS ?: (fun(arg0: String) {
                    (options.get("onValue") as UTSCallback).invoke(arg0)
                }).also { (options.get("onValue") as UTSCallback).fnJS = it }) as (arg0: String) -> Unit,
                onSuccess = if (options.hasOwnProperty("onSuccess")) {
                    // A missing key and a key explicitly set to null both end up as null, so the
                    // callee cannot tell them apart.
                    if (options.get("onSuccess") != null) {
                        ((options.get("onSuccess") as UTSCallback).fnJS ?: (fun() {
                            (options.get("onSuccess") as UTSCallback).invoke()
                        }).also { (options.get("onSuccess") as UTSCallback).fnJS = it }) as () -> Unit
                    } else {
                        null
                    }
                } else {
                    null
                },
                onError = if (options.hasOwnProperty("onError")) {
                    if (options.get("onError") != null) {
                        ((options.get("onError") as UTSCallback).fnJS ?: (fun(arg0: BleFail) {
                            (options.get("onError") as UTSCallback).invoke(arg0)
                        }).also { (options.get("onError") as UTSCallback).fnJS = it }) as (arg0: BleFail) -> Unit
                    } else {
                        null
                    }
                } else {
                    null
                }
            )
        }
        /**
         * Builds BleScanOptions from a JS object. services and onAdvertisement use non-null casts,
         * so they must be present. namePrefix, timeout and allowDuplicates use nullable casts, so
         * an absent key is passed on as null. onError and onEnd follow the same optional-callback
         * pattern as in the observe options.
         */
        fun createUTSBleScanOptions(options: UTSJSONObject): BleScanOptions {
            return BleScanOptions(
                services = options.get("services") as UTSArray<String>,
                namePrefix = options.get("namePrefix") as String?,
                onAdvertisement = ((options.get("onAdvertisement") as UTSCallback).fnJS ?: (fun(arg0: Advertisement) {
                    (options.get("onAdvertisement") as UTSCallback).invoke(arg0)
                }).also { (options.get("onAdvertisement") as UTSCallback).fnJS = it }) as (arg0: Advertisement) -> Unit,
                onError = if (options.hasOwnProperty("onError")) {
                    if (options.get("onError") != null) {
                        ((options.get("onError") as UTSCallback).fnJS ?: (fun(arg0: BleFail) {
                            (options.get("onError") as UTSCallback).invoke(arg0)
                        }).also { (options.get("onError") as UTSCallback).fnJS = it }) as (arg0: BleFail) -> Unit
                    } else {
                        null
                    }
                } else {
                    null
                },
                timeout = options.get("timeout") as Number?,
                onEnd = if (options.hasOwnProperty("onEnd")) {
                    // onEnd takes no arguments, so its wrapper calls invoke() with nothing; a
                    // missing or null onEnd becomes null.
                    if (options.get("onEnd") != null) {
                        ((options.get("onEnd") as UTSCallback).fnJS ?: (fun() {
                            (options.get("onEnd") as UTSCallback).invoke()
                        }).also { (options.get("onEnd") as UTSCallback).fnJS = it }) as () -> Unit
                    } else {
                        null
                    }
                } else {
                    null
                },
                allowDuplicates = options.get("allowDuplicates") as Boolean?
            )
        }
        /**
         * Both UUIDs are required strings; the object is used by read, write, observe and
         * stopObserve below to name a characteristic.
         */
        fun createUTSCharacteristicRef(options: UTSJSONObject): CharacteristicRef {
            return CharacteristicRef(
                serviceUuid = options.get("serviceUuid") as String,
                characteristicUuid = options.get("characteristicUuid") as String
            )
        }
        /**
         * Must run before JavaScript can reach any of the functions below. Method ids 0 through 23
         * map to fixed functions, so the JS side has to use the same numbering.
         */
        fun registerUTSMethod() {
            io.dcloud.uts.UTSBridge.registerUTSMethod("bin-bluetooth", fun(methodId: Number, params: Array<Any?>): Any? {
                // methodId is a boxed Number that may arrive as a Double or an Int. numberEquals
                // compares by value, where Kotlin's == on two different boxed types would be
                // false.
                if (io.dcloud.uts.numberEquals(methodId, 0)) {
                    // Each branch rejects a wrong params length before casting, so a bad call
                    // fails with a UTSError naming the function rather than an index or cast
                    // error.
                    if (params.size != 2) {
                        throw UTSError("characteristicOf parameters length error, got " + params.size + " parameters");
                    }
                    // Synchronous call: its result is returned straight to JS.
                    return characteristicOf(params[0] as String, params[1] as String);
                } else if (io.dcloud.uts.numberEquals(methodId, 1)) {
                    if (params.size != 1) {
                        // The reported count leaves out hidden leading entries, here the
                        // completion callback. With params.size 2, the message says "got 1
                        // parameters".
                        throw UTSError("openAdapter parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    // Adapts a promise to a node-style callback: on success it calls (res, null),
                    // and on rejection it calls (null, err).
                    openAdapter().then(fun(res: Any?) {
                        (params[0] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[0] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    // Returns at once; the JS side receives the outcome only through the callback
                    // above.
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 2)) {
                    if (params.size != 0) {
                        throw UTSError("closeAdapter parameters length error, got " + params.size + " parameters");
                    }
                    return closeAdapter();
                } else if (io.dcloud.uts.numberEquals(methodId, 3)) {
                    if (params.size != 0) {
                        throw UTSError("createScanner parameters length error, got " + params.size + " parameters");
                    }
                    // The new scanner is registered as a JS class instance and the registration
                    // result goes back to JS. Later IScanner calls (ids 5 and 6) receive it as
                    // params[0].
                    return io.dcloud.uts.UTSBridge.registerJavaScriptClassInstance(createScanner());
                } else if (io.dcloud.uts.numberEquals(methodId, 4)) {
                    if (params.size != 1) {
                        throw UTSError("createPeripheral parameters length error, got " + params.size + " parameters");
                    }
                    // params[0] is the only argument and is cast to String before createPeripheral
                    // is called; the peripheral is then registered like the scanner.
                    return io.dcloud.uts.UTSBridge.registerJavaScriptClassInstance(createPeripheral(params[0] as String));
                } else if (io.dcloud.uts.numberEquals(methodId, 5)) {
                    if (params.size != 2) {
                        // For instance calls, params[0] is the object itself, and user arguments
                        // start at params[1]. That is why the reported count subtracts 1.
                        throw UTSError("IScanner.startScan parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    (params[0] as IScanner).startScan(createUTSBleScanOptions(params[1] as UTSJSONObject));
                    // Synchronous calls with no result return Unit, while promise-based branches
                    // return null.
                    return Unit;
                } else if (io.dcloud.uts.numberEquals(methodId, 6)) {
                    if (params.size != 1) {
                        throw UTSError("IScanner.stopScan parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    (params[0] as IScanner).stopScan();
                    return Unit;
                } else if (io.dcloud.uts.numberEquals(methodId, 7)) {
                    // Reads the deviceId property of the peripheral passed as params[0].
                    return (params[0] as IPeripheral).deviceId;
                } else if (io.dcloud.uts.numberEquals(methodId, 8)) {
                    if (params.size != 2) {
                        // Layout for promise-returning instance calls: params[0] is the
                        // peripheral, params[1] is the completion callback, and user arguments
                        // start at params[2]. The reported count subtracts both hidden entries.
                        throw UTSError("IPeripheral.connect parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).connect().then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 9)) {
                    if (params.size != 2) {
                        throw UTSError("IPeripheral.disconnect parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).disconnect().then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 10)) {
                    if (params.size != 1) {
                        throw UTSError("IPeripheral.getState parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    // getState answers synchronously, and its value is returned directly.
                    return (params[0] as IPeripheral).getState();
                } else if (io.dcloud.uts.numberEquals(methodId, 11)) {
                    if (params.size != 2) {
                        // Here params[1] is a listener, not a completion callback, so only the
                        // instance is left out of the reported count. The listener is wrapped once
                        // per JS callback and reused through fnJS.
                        throw UTSError("IPeripheral.onStateChange parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    // the native wrapper of the JS callback is created once and cached on the callback
                    (params[0] as IPeripheral).onStateChange(((params[1] as UTSCallback).fnJS ?: (fun(arg0: Number) {
                        (params[1] as UTSCallback).invoke(arg0);
                    }).also { (params[1] as UTSCallback).fnJS = it }) as (arg0: Number) -> Unit);
                    return Unit;
                } else if (io.dcloud.uts.numberEquals(methodId, 12)) {
                    if (params.size != 3) {
                        // Two callbacks are involved. params[2] is wrapped as a (String, String,
                        // Number) listener handed to discoverServices. params[1] receives the
                        // promise outcome.
                        throw UTSError("IPeripheral.discoverServices parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).discoverServices(((params[2] as UTSCallback).fnJS ?: (fun(arg0: String, arg1: String, arg2: Number) {
                        (params[2] as UTSCallback).invoke(arg0, arg1, arg2);
                    }).also { (params[2] as UTSCallback).fnJS = it }) as (arg0: String, arg1: String, arg2: Number) -> Unit).then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 13)) {
                    if (params.size != 2) {
                        throw UTSError("IPeripheral.discoverServicesText parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).discoverServicesText().then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 14)) {
                    if (params.size != 3) {
                        throw UTSError("IPeripheral.read parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).read(createUTSCharacteristicRef(params[2] as UTSJSONObject)).then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 15)) {
                    if (params.size != 5) {
                        // Expects five entries: peripheral, completion callback, characteristic
                        // object, String value and Number. For example, params.size 4 is rejected
                        // with "got 2 parameters", since the two hidden leading entries are not
                        // counted.
                        throw UTSError("IPeripheral.write parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).write(createUTSCharacteristicRef(params[2] as UTSJSONObject), params[3] as String, params[4] as Number).then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 16)) {
                    if (params.size != 3) {
                        // observe is synchronous and takes no completion callback, so params[1] is
                        // the characteristic object and params[2] the options. The count subtracts
                        // only the instance.
                        throw UTSError("IPeripheral.observe parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    (params[0] as IPeripheral).observe(createUTSCharacteristicRef(params[1] as UTSJSONObject), createUTSBleObserveOptions(params[2] as UTSJSONObject));
                    return Unit;
                } else if (io.dcloud.uts.numberEquals(methodId, 17)) {
                    if (params.size != 1) {
                        throw UTSError("IPeripheral.drainNotifications parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    // drainNotifications returns its value directly rather than through a
                    // callback.
                    return (params[0] as IPeripheral).drainNotifications();
                } else if (io.dcloud.uts.numberEquals(methodId, 18)) {
                    if (params.size != 3) {
                        throw UTSError("IPeripheral.stopObserve parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).stopObserve(createUTSCharacteristicRef(params[2] as UTSJSONObject)).then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 19)) {
                    if (params.size != 2) {
                        throw UTSError("IPeripheral.readRssi parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).readRssi().then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 20)) {
                    if (params.size != 3) {
                        // The Number at params[2] is passed to requestMtu unchanged; setPhy and
                        // requestConnPriority below follow the same layout.
                        throw UTSError("IPeripheral.requestMtu parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).requestMtu(params[2] as Number).then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 21)) {
                    if (params.size != 3) {
                        throw UTSError("IPeripheral.setPhy parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).setPhy(params[2] as Number).then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                } else if (io.dcloud.uts.numberEquals(methodId, 22)) {
                    if (params.size != 1) {
                        throw UTSError("IPeripheral.getPhy parameters length error, got " + (params.size - 1) + " parameters");
                    }
                    // getPhy is synchronous, and its value is returned directly.
                    return (params[0] as IPeripheral).getPhy();
                } else if (io.dcloud.uts.numberEquals(methodId, 23)) {
                    if (params.size != 3) {
                        throw UTSError("IPeripheral.requestConnPriority parameters length error, got " + (params.size - 2) + " parameters");
                    }
                    (params[0] as IPeripheral).requestConnPriority(params[2] as Number).then(fun(res: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(res, null);
                    }).catch(fun(err: Any?) {
                        (params[1] as (res: Any?, err: Any?) -> Unit)(null, err);
                    });
                    return null;
                }
                // Reached only when no branch matched; the id is printed in base 10 in the error.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module bin-bluetooth");
            }
        )
    }
}
}
