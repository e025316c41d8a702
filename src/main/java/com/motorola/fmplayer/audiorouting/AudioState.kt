/*
 * Defines the audio routing state machine as an enum. Each constant encodes which outputs are
 * present (HS, BT, both or none) and the device that currently carries audio, which it exposes as
 * routedDevice. Each state overrides only the transitions it reacts to; every other event falls
 * back to the class-level defaults, which return the same state. Confirm states follow the loss of
 * a device and are left through forceSpeaker, forceBluetooth or forceNone. Conflict states follow
 * a headset attach while audio stays on speaker, or on Bluetooth before P, and are resolved by a
 * force call.
 */
package com.motorola.fmplayer.audiorouting

import android.os.Build

/**
 * routedDevice is the value the state machine's delegate hands to the router on every assignment,
 * so two states with the same device route the same way.
 */
enum class AudioState(val routedDevice: AudioDeviceType) : AudioStateActions {
    /**
     * Bluetooth is present but silent; forceHeadset is not handled here and leaves the state
     * unchanged.
     */
    BTAvailableNoAudio(AudioDeviceType.None) {
        override fun forceSpeaker(): AudioState {
            return BTAvailableSPKAudio
        }

        override fun headsetAttached(): AudioState {
            return HSBTAvailableHSAudio
        }

        override fun bluetoothDetached(): AudioState {
            return NoAvailableNoAudio
        }

        override fun forceBluetooth(): AudioState {
            return BTAvailableBTAudio
        }
    },
    /**
     * Attaching Bluetooth here only makes it available (BTAvailableNoAudio), whereas from
     * NoAvailableSPKAudio the same event routes audio straight to Bluetooth.
     */
    NoAvailableNoAudio(AudioDeviceType.None) {
        override fun forceSpeaker(): AudioState {
            return NoAvailableSPKAudio
        }

        override fun headsetAttached(): AudioState {
            return HSAvailableHSAudio
        }

        override fun bluetoothAttached(): AudioState {
            return BTAvailableNoAudio
        }
    },
    /**
     * Losing the headset goes to a Bluetooth confirm state; losing Bluetooth falls back to the
     * still-present headset.
     */
    HSBTAvailableBTAudio(AudioDeviceType.Bluetooth) {
        override fun forceSpeaker(): AudioState {
            return HSBTAvailableSPKAudio
        }

        override fun headsetDetached(): AudioState {
            return BTAvailableBTAudioConfirm
        }

        override fun forceHeadset(): AudioState {
            return HSBTAvailableHSAudio
        }

        override fun bluetoothDetached(): AudioState {
            return HSAvailableHSAudio
        }
    },
    BTAvailableBTAudio(AudioDeviceType.Bluetooth) {
        override fun forceSpeaker(): AudioState {
            return BTAvailableSPKAudio
        }

        override fun headsetAttached(): AudioState {
            // From P on, plugging a headset while on Bluetooth switches straight to the headset,
            // with Bluetooth still available. Older versions keep Bluetooth routed in a conflict
            // state.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                HSBTAvailableHSAudio
            } else {
                HSBTAvailableBTAudioConflict
            }
        }

        override fun bluetoothDetached(): AudioState {
            return NoAvailableNoAudio
        }
    },
    /**
     * Headset and Bluetooth are both present, but audio is forced to the speaker; removing the
     * headset leads to BTAvailableSPKAudioConfirm, which routes nothing.
     */
    HSBTAvailableSPKAudio(AudioDeviceType.Speaker) {
        override fun headsetDetached(): AudioState {
            return BTAvailableSPKAudioConfirm
        }

        override fun forceHeadset(): AudioState {
            return HSBTAvailableHSAudio
        }

        override fun bluetoothDetached(): AudioState {
            return HSAvailableSPKAudio
        }

        override fun forceBluetooth(): AudioState {
            return HSBTAvailableBTAudio
        }
    },
    /**
     * A headset arriving here does not take audio; the state keeps the speaker and moves into a
     * conflict state that waits for a force call.
     */
    BTAvailableSPKAudio(AudioDeviceType.Speaker) {
        override fun headsetAttached(): AudioState {
            return HSBTAvailableSPKAudioConflict
        }

        override fun bluetoothDetached(): AudioState {
            return NoAvailableSPKAudio
        }

        override fun forceBluetooth(): AudioState {
            return BTAvailableBTAudio
        }
    },
    HSAvailableSPKAudio(AudioDeviceType.Speaker) {
        override fun headsetDetached(): AudioState {
            return NoAvailableSPKAudioConfirm
        }

        override fun forceHeadset(): AudioState {
            return HSAvailableHSAudio
        }

        override fun bluetoothAttached(): AudioState {
            return HSBTAvailableBTAudio
        }
    },
    /**
     * Speaker only; a headset attach leads to a conflict, but a Bluetooth attach takes audio
     * immediately.
     */
    NoAvailableSPKAudio(AudioDeviceType.Speaker) {
        override fun headsetAttached(): AudioState {
            return HSAvailableSPKAudioConflict
        }

        override fun bluetoothAttached(): AudioState {
            return BTAvailableBTAudio
        }
    },
    /**
     * Unplugging the only headset stops routing altogether (NoAvailableNoAudio) instead of falling
     * back to the speaker.
     */
    HSAvailableHSAudio(AudioDeviceType.Headset) {
        override fun forceSpeaker(): AudioState {
            return HSAvailableSPKAudio
        }

        override fun headsetDetached(): AudioState {
            return NoAvailableNoAudio
        }

        override fun bluetoothAttached(): AudioState {
            return HSBTAvailableBTAudio
        }
    },
    /**
     * Unplugging the headset keeps Bluetooth available but silent, while losing Bluetooth keeps
     * the headset playing.
     */
    HSBTAvailableHSAudio(AudioDeviceType.Headset) {
        override fun forceSpeaker(): AudioState {
            return HSBTAvailableSPKAudio
        }

        override fun headsetDetached(): AudioState {
            return BTAvailableNoAudio
        }

        override fun bluetoothDetached(): AudioState {
            return HSAvailableHSAudio
        }

        override fun forceBluetooth(): AudioState {
            return HSBTAvailableBTAudio
        }
    },
    /**
     * Entered from HSBTAvailableBTAudio when the headset is unplugged; Bluetooth stays routed, and
     * forceNone silences it while keeping it available.
     */
    BTAvailableBTAudioConfirm(AudioDeviceType.Bluetooth) {
        override fun headsetAttached(): AudioState {
            return HSBTAvailableBTAudioConflict
        }

        override fun bluetoothDetached(): AudioState {
            return NoAvailableSPKAudioConfirm
        }

        override fun forceBluetooth(): AudioState {
            return BTAvailableBTAudio
        }

        override fun forceNone(): AudioState {
            return BTAvailableNoAudio
        }
    },
    /**
     * Routes nothing while waiting: forceSpeaker resumes on the speaker, and forceNone leaves
     * Bluetooth available and silent.
     */
    BTAvailableSPKAudioConfirm(AudioDeviceType.None) {
        override fun headsetAttached(): AudioState {
            return HSBTAvailableSPKAudioConflict
        }

        override fun bluetoothDetached(): AudioState {
            return NoAvailableSPKAudioConfirm
        }

        override fun forceSpeaker(): AudioState {
            return BTAvailableSPKAudio
        }

        override fun forceNone(): AudioState {
            return BTAvailableNoAudio
        }
    },
    /**
     * Reached when the last device goes away from a speaker or Bluetooth confirm state, and audio
     * is not routed; forceSpeaker resumes on the speaker, and forceNone settles on
     * NoAvailableNoAudio.
     */
    NoAvailableSPKAudioConfirm(AudioDeviceType.None) {
        override fun headsetAttached(): AudioState {
            return HSAvailableSPKAudioConflict
        }

        override fun bluetoothAttached(): AudioState {
            return BTAvailableBTAudio
        }

        override fun forceSpeaker(): AudioState {
            return NoAvailableSPKAudio
        }

        override fun forceNone(): AudioState {
            return NoAvailableNoAudio
        }
    },
    /**
     * Headset and Bluetooth are both present, with Bluetooth still routed; forceBluetooth or
     * forceHeadset settles the conflict, and unplugging the headset returns to plain
     * BTAvailableBTAudio.
     */
    HSBTAvailableBTAudioConflict(AudioDeviceType.Bluetooth) {
        override fun headsetDetached(): AudioState {
            return BTAvailableBTAudio
        }

        override fun bluetoothDetached(): AudioState {
            return HSAvailableHSAudio
        }

        override fun forceBluetooth(): AudioState {
            return HSBTAvailableBTAudio
        }

        override fun forceHeadset(): AudioState {
            return HSBTAvailableHSAudio
        }
    },
    /**
     * Both devices are present and the speaker still plays; losing Bluetooth keeps the conflict
     * but narrows it to HSAvailableSPKAudioConflict.
     */
    HSBTAvailableSPKAudioConflict(AudioDeviceType.Speaker) {
        override fun headsetDetached(): AudioState {
            return BTAvailableSPKAudio
        }

        override fun bluetoothDetached(): AudioState {
            return HSAvailableSPKAudioConflict
        }

        override fun forceSpeaker(): AudioState {
            return HSBTAvailableSPKAudio
        }

        override fun forceHeadset(): AudioState {
            return HSBTAvailableHSAudio
        }
    },
    /**
     * Unlike other speaker states, a Bluetooth attach here skips the headset question and routes
     * straight to Bluetooth.
     */
    HSAvailableSPKAudioConflict(AudioDeviceType.Speaker) {
        override fun headsetDetached(): AudioState {
            return NoAvailableSPKAudio
        }

        override fun bluetoothAttached(): AudioState {
            return HSBTAvailableBTAudio
        }

        override fun forceSpeaker(): AudioState {
            return HSAvailableSPKAudio
        }

        override fun forceHeadset(): AudioState {
            return HSAvailableHSAudio
        }
    },
    /**
     * Initial overrides nothing, so every transition returns Initial; the only way out is
     * assigning AudioStateMachine.audioState directly.
     */
    Initial(AudioDeviceType.None);

    // Transitions not handled by a state keep the current state
    override fun bluetoothAttached(): AudioState = this

    /**
     * Example: HSAvailableHSAudio.bluetoothDetached() reaches this default and stays put, so the
     * delegate re-routes to the headset but broadcasts nothing.
     */
    override fun bluetoothDetached(): AudioState = this

    override fun forceBluetooth(): AudioState = this

    override fun forceHeadset(): AudioState = this

    override fun forceNone(): AudioState = this

    override fun forceSpeaker(): AudioState = this

    override fun headsetAttached(): AudioState = this

    override fun headsetDetached(): AudioState = this
}
