/*
 * Runs a foreground voice and location session over a local Wi-Fi Direct network, where one phone
 * hosts a TCP server and up to five others join it. onStartCommand checks the six-digit code and
 * the address, then starts the notification, the locks, the audio pipeline and either the host
 * accept loop or the client join loop. A main-thread Handler drives the package checks, location
 * sharing, audio routing and shutdown. Each connected side is a Peer: a writer thread drains a
 * bounded packet queue, and a reader thread decodes packets, fills per-sender audio buffers and,
 * on the host, relays them to the other peers. Companion fields publish state to the UI and
 * receive approval decisions, and onDestroy resets them and releases everything.
 */
package com.velmelor.familytrackingowner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background work runs only while `running` is true, and every loop checks it. onDestroy clears it
 * before closing sockets, so threads that wake from a closed socket leave their loops without
 * reporting a failure.
 */
class OfflineTalkService : Service() {

    /**
     * This state is process-wide and is read by the UI. Fields with private setters are written
     * only here, while muted, audioStatus and status can also be set from outside.
     */
    companion object {
        @Volatile var active = false
            private set
        @Volatile var isHost = false
            private set
        @Volatile var muted = false
        @Volatile var audioStatus = ""
        @Volatile var groupCode = ""
            private set
        @Volatile var memberNames = "[]"
            private set
        @Volatile var memberDetails = "[]"
            private set
        @Volatile var selfId = "host"
            private set
        @Volatile var selectedAudio = "headset"
            private set
        private val voiceAt = ConcurrentHashMap<String, Long>()
        /**
         * Returns true when voice was stamped for the id within the last 650 ms. An unknown id
         * falls back to -10,000, so the difference is at least 10,000 and the result is false.
         * Example: a stamp at 5,000 ms read at 5,400 ms gives 400 < 650, so true.
         */
        fun speaking(id: String): Boolean =
            SystemClock.elapsedRealtime() - (voiceAt[id] ?: -10_000L) < 650L
        @Volatile var status = "গ্রুপ তৈরি করুন অথবা কাছের গ্রুপে যোগ দিন।"
        const val PORT = 39762

        /**
         * JSON array of join requests waiting for the host, rebuilt by publishJoins each time an
         * approval is added or removed.
         */
        @Volatile var pendingJoins = "[]"
            private set
        /**
         * Keyed by a random request id. A handshake thread waits on each entry's latch until
         * decideJoin, the 60-second timeout, endGroup or onDestroy releases it.
         */
        private val approvals = ConcurrentHashMap<String, JoinApproval>()
        class JoinApproval(
            val id: String, val name: String, val account: String
        ) {
            // Counted down once to wake the thread waiting in approve.
            val latch = CountDownLatch(1)
            @Volatile var accepted = false
        }

        /**
         * Sets the answer before counting down, so the waiting thread reads the decision once the
         * latch opens. An unknown or already removed id is ignored.
         */
        fun decideJoin(id: String, allow: Boolean) {
            approvals[id]?.let { it.accepted = allow; it.latch.countDown() }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once per session by compareAndSet in onStartCommand and cleared first in onDestroy.
     */
    private val running = AtomicBoolean(false)
    private var host = false
    private var pin = ""
    private var displayName = ""
    /**
     * The host keeps "host". A client replaces it with the id the host returns in its OK reply.
     */
    private var myId = "host"
    private var address = ""
    private var server: ServerSocket? = null
    /**
     * Used on the host only: connected peers keyed by the id handed out in handshake. The map also
     * serves as the lock that makes the capacity check and the insert one step.
     */
    private val clients = ConcurrentHashMap<String, Peer>()
    /**
     * Used on a client only: the current link to the host, replaced on each reconnect.
     */
    private var client: Peer? = null
    /**
     * Sockets that are still connecting or handshaking. The host counts them against its limit,
     * and onDestroy closes them so blocked threads wake.
     */
    private val pending = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * "uid:spki" identities already approved in this session, so a reconnect from the same device
     * skips the prompt.
     */
    private val acceptedIdentities = ConcurrentHashMap.newKeySet<String>()
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null
    private var p2p: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var recorder: AudioRecord? = null
    private var track: AudioTrack? = null
    private val effects = mutableListOf<AudioEffect>()
    private var audio: AudioManager? = null
    private var oldSpeaker = false
    private var oldMode = AudioManager.MODE_NORMAL
    private var focus: AudioFocusRequest? = null
    /**
     * Elapsed-time stamps of failed handshakes, pruned to the last minute by limited().
     */
    private val failedJoins = ArrayDeque<Long>()
    /**
     * Routing preferences set by the PHONE, SPEAKER and HEADSET actions and read by routeHeadset;
     * at most one of them is true.
     */
    private var preferPhone = false
    private var preferSpeaker = false
    private var routed = false
    private var registered = false
    /**
     * Per-sender jitter buffers of up to three frames each. Reader threads fill them, and the
     * speaker thread takes at most one frame per sender on each pass.
     */
    private val remoteFrames = ConcurrentHashMap<String, ArrayBlockingQueue<ByteArray>>()
    private val groupClosing = OfflineGroupControl()
    /**
     * Comma-joined member names, used in the status text.
     */
    private var roster = ""

    /**
     * The kind selects the wire layout: 1 carries a sender and a PCM frame, 2 a roster, 3 a
     * location, 4 a location withdrawal or loss, and 5 the host's close notice.
     */
    data class Packet(
        val kind: Int,
        val sender: String = "",
        val audio: ByteArray? = null,
        val text: String = ""
    )

    /**
     * Every five seconds, stops the session once PackageAccess no longer allows it. Otherwise it
     * runs the refresh on a separate thread, so the main thread is not blocked. It does not check
     * `running`; the loop ends when onDestroy removes all Handler callbacks.
     */
    private val packagePoll = object : Runnable {
        override fun run() {
            if (!PackageAccess.allowed(this@OfflineTalkService)) {
                fail("প্যাকেজের মেয়াদ শেষ অথবা প্যাকেজ যাচাই প্রয়োজন।")
                return
            }
            thread { refreshPackage() }
            handler.postDelayed(this, 5000L)
        }
    }

    // Shares with both offline-group sides: host uplinks to clients, client uplinks to host.
    private val sharedBefore = AtomicBoolean(false)
    /**
     * Every five seconds, while sharing is on and consent is given, sends this device's last
     * location as kind 3, tagged with its id and name. When sharing turns off, getAndSet makes it
     * send exactly one kind 4 withdrawal. If sharing is on but there is no location or no consent,
     * nothing is sent and sharedBefore keeps its value.
     */
    private val locationPoll = object : Runnable {
        override fun run() {
            if (!running.get()) return
            if (TravelState.sharing(this@OfflineTalkService)) {
                val location = TravelState.lastLocation?.takeIf {
                    SharingConsent.enabled(this@OfflineTalkService)
                }
                if (location != null) {
                    val data = TravelState.point(location)
                        .put("id", myId).put("name", displayName).toString()
                    // Peer.offer drops kinds 3 and 4 for peers that did not negotiate travel, so
                    // only travel peers receive this.
                    if (host) clients.values.forEach { it.offer(Packet(3, text = data)) }
                    else client?.offer(Packet(3, text = data))
                    sharedBefore.set(true)
                }
            }
            else if (sharedBefore.getAndSet(false)) {
                val data = JSONObject().put("id", myId).put("withdraw", true).toString()
                if (host) clients.values.forEach { it.offer(Packet(4, text = data)) }
                else client?.offer(Packet(4, text = data))
            }
            handler.postDelayed(this, 5000L)
        }
    }

    private val p2pReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action == WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION && running.get()) {
                // End the session once the Wi-Fi Direct group is no longer formed.
                try {
                    p2p?.requestConnectionInfo(channel) { info ->
                        if (!info.groupFormed && running.get()) {
                            fail("Wi-Fi গ্রুপের সংযোগ বিচ্ছিন্ন হয়েছে। আবার গ্রুপে যোগ দিন।")
                        }
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Only full and transient losses end the session. A transient loss that allows ducking is not
     * matched, so it leaves the session running.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS ||
            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) fail("অন্য কল/অডিও শুরু হওয়ায় অফলাইন কথা বন্ধ হয়েছে। পরে আবার যুক্ত হোন।")
    }

    /**
     * Re-runs routing whenever an audio device appears or disappears, for example when a headset
     * is plugged in.
     */
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(d: Array<out AudioDeviceInfo>) {
            if (running.get()) routeHeadset()
        }
        override fun onAudioDevicesRemoved(d: Array<out AudioDeviceInfo>) {
            if (running.get()) routeHeadset()
        }
    }

    override fun onBind(i: Intent?): Nothing? = null

    private fun refreshPackage() {
        if (!PackageAccess.refresh(this) && running.get()) {
            handler.post { fail("সক্রিয় প্যাকেজ পাওয়া যায়নি।") }
        }
    }

    /**
     * Actions are handled in order. END_GROUP and STOP come before the package check, so a session
     * can always be ended. Then come the routing actions, and last a plain start.
     */
    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        if (i?.action == "END_GROUP") {
            // END_GROUP on a client, or while nothing runs, does nothing.
            if (host && running.get()) endGroup()
            return START_NOT_STICKY
        }
        if (i?.action == "STOP") {
            if (host && running.get()) endGroup()
            else {
                // On a client, the leave is marked in groupClosing before stopSelf triggers
                // onDestroy.
                groupClosing.leave(); status = "গ্রুপ থেকে বের হয়েছেন।"; stopSelf()
            }
            return START_NOT_STICKY
        }
        if (!PackageAccess.allowed(this)) {
            status = "এই সুবিধার জন্য সক্রিয় প্যাকেজ প্রয়োজন। প্যাকেজ থাকলে একবার ইন্টারনেট চালু করে অ্যাপ খুলুন।"
            stopSelf(); return START_NOT_STICKY
        }
        if (i?.action == "HEADSET") {
            preferPhone = false; preferSpeaker = false
            routeHeadset(); return START_NOT_STICKY
        }
        if (i?.action == "PHONE") {
            preferPhone = true; preferSpeaker = false
            routeHeadset(); return START_NOT_STICKY
        }
        if (i?.action == "SPEAKER") {
            preferSpeaker = true; preferPhone = false
            routeHeadset(); return START_NOT_STICKY
        }
        // A second start during a session is ignored. The early return below resets the flag, and
        // onDestroy clears it otherwise.
        if (!running.compareAndSet(false, true)) return START_NOT_STICKY
        host = i?.getBooleanExtra("host", false) ?: false
        pin = i?.getStringExtra("pin") ?: ""
        address = i?.getStringExtra("address").orEmpty()
        displayName = i?.getStringExtra("name") ?: Build.MODEL
        // Example: a pin of "12345" or "12a456" fails the six-digit check, and the service stops
        // before any companion state is changed.
        if (!pin.matches(Regex("[0-9]{6}")) || address.isBlank()) {
            running.set(false); stopSelf(); return START_NOT_STICKY
        }
        groupCode = pin
        memberNames = "[]"
        memberDetails = "[]"
        isHost = host
        // Reset to the host default. startClient overwrites it after joining.
        selfId = "host"
        myId = "host"
        voiceAt.clear()
        groupClosing.reset()
        active = true
        muted = false
        // The notification is posted before recording starts and before any socket opens. If any
        // step throws, fail stops the service, and onDestroy releases whatever was already
        // created.
        try {
            foreground(); resources(); startAudio()
            if (host) startHost() else startClient()
            handler.post(packagePoll)
            handler.post(locationPoll)
        } catch (error: Exception) {
            CrashDiagnostics.record(this, "offline service startup", error)
            fail("কথোপকথন চালু হয়নি। মাইক/হেডফোন অনুমতি ও Wi-Fi পরীক্ষা করুন।")
        }
        return START_NOT_STICKY
    }

    /**
     * Creates the low-importance channel and builds an ongoing notification. Tapping it opens
     * OfflineTalkActivity, and its action sends STOP back to this service.
     */
    private fun foreground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "offline_talk", "অফলাইন গ্রুপ কথা", NotificationManager.IMPORTANCE_LOW
            )
        )
        val action = PendingIntent.getActivity(
            this, 721, Intent(this, OfflineTalkActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 722,
            Intent(this, OfflineTalkService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, "offline_talk")
            .setSmallIcon(R.drawable.ic_communication)
            .setContentTitle("অফলাইন গ্রুপ কথা চালু")
            .setContentText("মাইক ব্যবহৃত হচ্ছে • খুলতে চাপুন")
            .setContentIntent(action).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "বন্ধ করুন", stop).build()).build()
        // From API 30 the service declares the microphone and connected-device types. API 29
        // declares only connected-device, and older versions take no type.
        if (Build.VERSION.SDK_INT >= 30) {
            startForeground(
                721, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(721, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else startForeground(721, notification)
    }

    private fun resources() {
        val power = getSystemService(PowerManager::class.java)
        // The timeout of 4·60·60·1000 = 14,400,000 ms matches the session-end callback posted
        // below, so the lock cannot outlive a session.
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FamilyTracking:OfflineTalk")
            .apply { acquire(4 * 60 * 60 * 1000L) }
        // A high-performance Wi-Fi lock keeps the radio active for streaming while the screen is
        // off.
        wifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FamilyOfflineTalk")
            .apply { acquire() }
        p2p = getSystemService(WIFI_P2P_SERVICE) as WifiP2pManager
        channel = p2p?.initialize(this, mainLooper, null)
        val filter = IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        // From API 33 the receiver is registered as not exported. `registered` lets onDestroy
        // unregister only when registration happened.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(p2pReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(p2pReceiver, filter)
        registered = true
        // Ends the session after four hours. If the service stops sooner,
        // removeCallbacksAndMessages drops this callback.
        handler.postDelayed({
            if (running.get()) fail("৪ ঘণ্টার সেশন শেষ হয়েছে। প্রয়োজন হলে আবার গ্রুপ তৈরি করুন।")
        }, 4 * 60 * 60 * 1000L)
    }

    /**
     * Throws when the permission is missing, audio focus is refused, or the recorder or track
     * fails to initialise. onStartCommand's catch turns that into fail.
     */
    private fun startAudio() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) throw SecurityException("Microphone permission required")
        audio = getSystemService(AudioManager::class.java)
        // Saved so onDestroy can restore the previous speakerphone and mode settings.
        oldSpeaker = audio!!.isSpeakerphoneOn
        oldMode = audio!!.mode
        // Voice-call focus; losing it to another call or audio ends the session.
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            .setOnAudioFocusChangeListener(focusListener, handler).build()
        if (audio!!.requestAudioFocus(focus!!) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            throw IOException("Audio busy")
        // Communication mode is set before routing and recording, so device selection and the
        // voice-communication source work in call mode.
        audio!!.mode = AudioManager.MODE_IN_COMMUNICATION
        audio!!.registerAudioDeviceCallback(devices, handler)
        routeHeadset()
        val minRecord = AudioRecord.getMinBufferSize(
            OfflineTalkPcm.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code for an unsupported format, so any value
        // of zero or less is rejected.
        if (minRecord <= 0) throw IOException("Microphone format unsupported")
        // The buffer is twice the minimum, but never below 5,120 bytes. Example: a minimum of
        // 1,920 gives 3,840, so 5,120 is used; a minimum of 4,000 gives 8,000.
        recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, OfflineTalkPcm.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            max(minRecord * 2, 5 * 1024)
        )
        if (recorder!!.state != AudioRecord.STATE_INITIALIZED)
            throw IOException("Microphone unavailable")
        // Each effect that is created is kept in `effects` for release in onDestroy. An
        // unavailable or throwing effect is skipped without stopping setup.
        fun effect(create: () -> AudioEffect?) {
            try {
                val effect = create() ?: return
                effects.add(effect)
                if (effect.hasControl() && !effect.enabled) effect.enabled = true
            } catch (_: Exception) {}
        }
        effect {
            if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(recorder!!.audioSessionId) else null
        }
        effect {
            if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(recorder!!.audioSessionId) else null
        }
        effect {
            if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(recorder!!.audioSessionId) else null
        }
        val format = AudioFormat.Builder().setSampleRate(OfflineTalkPcm.SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            .setAudioFormat(format)
            .setBufferSizeInBytes(max(
                AudioTrack.getMinBufferSize(OfflineTalkPcm.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 2, 5 * 1024
            ))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        if (track!!.state != AudioTrack.STATE_INITIALIZED)
            throw IOException("Headset unavailable")
        recorder!!.startRecording()
        track!!.play()
        // Fills exactly FRAME_BYTES per frame, looping because a blocking read may return fewer
        // bytes. A read of zero or less throws, which ends the thread through fail.
        thread(name = "offline-microphone") {
            val voiceFilter = OfflineVoiceFilter()
            try {
                while (running.get()) {
                    val frame = ByteArray(OfflineTalkPcm.FRAME_BYTES)
                    var offset = 0
                    while (offset < frame.size && running.get()) {
                        val read = recorder!!.read(
                            frame, offset, frame.size - offset, AudioRecord.READ_BLOCKING
                        )
                        if (read <= 0) throw IOException("Microphone stopped")
                        offset += read
                    }
                    if (!running.get()) break
                    voiceFilter.process(frame)
                    // Muting zeroes the frame after filtering, so frames keep flowing at the same
                    // pace and the voice check sees the zeroed data.
                    if (muted) frame.fill(0)
                    if (OfflineTalkPcm.hasVoice(frame))
                        voiceAt[myId] = SystemClock.elapsedRealtime()
                    // The host sends to every client as "host". A client sends only to the host,
                    // which relays to the others.
                    if (host) clients.values.forEach { it.offer(Packet(1, "host", frame)) }
                    else client?.offer(Packet(1, myId, frame))
                }
            } catch (_: Exception) {
                if (running.get()) fail("মাইক বন্ধ হয়েছে। আবার গ্রুপে যুক্ত হোন।")
            }
        }
        // On each pass, takes at most one frame from every sender's buffer, mixes them, and writes
        // the mix with blocking writes until every byte has gone out.
        thread(name = "offline-speaker") {
            try {
                while (running.get()) {
                    val frames = remoteFrames.values.mapNotNull { it.poll() }
                    val pcm = OfflineTalkPcm.mix(frames)
                    var offset = 0
                    while (offset < pcm.size && running.get()) {
                        val written = track!!.write(
                            pcm, offset, pcm.size - offset, AudioTrack.WRITE_BLOCKING
                        )
                        if (written <= 0) throw IOException("Audio stopped")
                        offset += written
                    }
                }
            } catch (_: Exception) {
                if (running.get()) fail("হেডফোনে অডিও বন্ধ হয়েছে। আবার গ্রুপে যুক্ত হোন।")
            }
        }
    }

    /**
     * Posts to the main thread, so calls from onStartCommand, the device callback and startAudio
     * run one at a time on a single thread.
     */
    private fun routeHeadset() {
        handler.post {
            if (!running.get()) return@post
            try {
                val audio = audio ?: return@post
                // From API 31, OfflineTalkRoute.choose picks a device type from the available
                // communication devices. `routed` is false when no device of that type exists or
                // setCommunicationDevice refuses it.
                if (Build.VERSION.SDK_INT >= 31) {
                    val available = audio.availableCommunicationDevices
                    val selection =
                        OfflineTalkRoute.choose(available.map { it.type }, preferPhone, preferSpeaker)
                    val target = available.firstOrNull { it.type == selection }
                    routed = target != null && audio.setCommunicationDevice(target)
                    // The label shown in the UI: earpiece gives "phone", speaker gives "speaker",
                    // and any other type gives "headset".
                    selectedAudio = when (selection) {
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "phone"
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                        else -> "headset"
                    }
                    audioStatus = when {
                        !routed -> "অডিও নির্বাচন হয়নি। আবার মোবাইল/হেডফোন বোতাম চাপুন।"
                        selection == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ->
                            "📱 মোবাইলের মাইক ও ইয়ারপিস নির্বাচিত • ফোন কানে রাখুন"
                        selection == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "🔊 লাউডস্পিকার নির্বাচিত"
                        else -> "🎧 হেডফোন নির্বাচিত"
                    }
                    return@post
                }
                // Before API 31, routing works through Bluetooth SCO and speakerphone, based on
                // the output device types present.
                val outputTypes = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .map { it.type }
                val hasExternalHeadset = outputTypes.contains(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                val hasWiredHeadset = outputTypes.any {
                    it == AudioDeviceInfo.TYPE_WIRED_HEADSET || it == AudioDeviceInfo.TYPE_USB_HEADSET
                }
                if (preferSpeaker) {
                    audio.stopBluetoothSco(); audio.isBluetoothScoOn = false
                    audio.isSpeakerphoneOn = true
                    selectedAudio = "speaker"
                    audioStatus = "🔊 লাউডস্পিকার নির্বাচিত"
                } else if (!preferPhone && hasExternalHeadset && audio.isBluetoothScoAvailableOffCall) {
                    audio.isSpeakerphoneOn = false
                    audio.startBluetoothSco(); audio.isBluetoothScoOn = true
                    selectedAudio = "headset"
                    audioStatus = "🎧 Bluetooth হেডফোনে অডিও সংযোগ হচ্ছে…"
                } else {
                    audio.stopBluetoothSco(); audio.isBluetoothScoOn = false
                    audio.isSpeakerphoneOn = false
                    // Example: with no preference and only a wired or USB headset attached, the
                    // label is "headset". A phone preference, or no such headset, gives "phone".
                    selectedAudio = if (preferPhone || !hasWiredHeadset) "phone" else "headset"
                    audioStatus = if (selectedAudio == "headset")
                        "🎧 হেডফোন নির্বাচিত" else "📱 মোবাইলের মাইক ও ইয়ারপিস নির্বাচিত • ফোন কানে রাখুন"
                }
            } catch (_: SecurityException) {
                try {
                    if (Build.VERSION.SDK_INT >= 31) audio?.clearCommunicationDevice()
                    else {
                        audio?.stopBluetoothSco(); audio?.isBluetoothScoOn = false
                        audio?.isSpeakerphoneOn = false
                    }
                } catch (_: Exception) {}
                selectedAudio = "phone"
                audioStatus = "Bluetooth অনুমতি নেই • মোবাইলের মাইক ও ইয়ারপিস ব্যবহার করুন"
            } catch (_: Exception) {
                audioStatus = "অডিও নির্বাচন হয়নি। আবার মোবাইল/হেডফোন বোতাম চাপুন।"
            }
        }
    }

    /**
     * Binds to the given address and port. The accept timeout of 1,000 ms makes the loop check
     * `running` and the closing state every second.
     */
    private fun startHost() {
        thread(name = "offline-host") {
            try {
                val socket = ServerSocket()
                // Stored before binding, so onDestroy closes it when the bind fails too.
                server = socket
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(address, PORT)); socket.soTimeout = 1000
                publishRoster()
                while (running.get()) {
                    val incoming = try { socket.accept() } catch (_: SocketTimeoutException) { continue }
                    // Added before the checks, so the pending count includes this socket and
                    // onDestroy can close it.
                    pending.add(incoming)
                    if (groupClosing.closing()) { pending.remove(incoming); incoming.close(); continue }
                    // Five clients plus the host make six members. More than eight sockets in
                    // handshake at once are turned away.
                    if (clients.size >= 5 || pending.size > 8) {
                        pending.remove(incoming); incoming.close(); continue
                    }
                    // Each handshake gets its own thread, because approval can block for up to 60
                    // seconds.
                    thread(name = "offline-handshake") { handshake(incoming) }
                }
            } catch (_: Exception) {
                if (running.get()) fail("গ্রুপ চালু হয়নি। গ্রুপ থেকে বের হয়ে আবার তৈরি করুন।")
            }
        }
    }

    /**
     * Uses a sliding 60-second window: stamps older than 60 s are dropped, and ten or more
     * remaining failures block new handshakes. Example: ten failures between 0 and 9 s block joins
     * until just past 60 s, when the first stamp drops out and nine remain.
     */
    private fun limited(): Boolean = synchronized(failedJoins) {
        val now = SystemClock.elapsedRealtime()
        while (failedJoins.isNotEmpty() && now - failedJoins.first() > 60_000L)
            failedJoins.removeFirst()
        failedJoins.size >= 10
    }

    private fun failedJoin() = synchronized(failedJoins) {
        failedJoins.addLast(SystemClock.elapsedRealtime())
    }

    private fun publishJoins() {
        val array = JSONArray()
        approvals.values.forEach {
            array.put(JSONObject().put("id", it.id).put("name", it.name).put("account", it.account))
        }
        pendingJoins = array.toString()
    }

    /**
     * Skips the prompt for an identity already accepted. Otherwise it waits up to 60 s and returns
     * true only when released with accepted set and the session still running. The finally block
     * removes the request on every path, and only a true result records the identity.
     */
    private fun approve(remote: JSONObject, name: String): Boolean {
        val identity = remote.getString("uid") + ":" + remote.getString("spki")
        if (identity in acceptedIdentities) return true
        val approval = JoinApproval(
            UUID.randomUUID().toString(), name, remote.optString("master")
        )
        approvals[approval.id] = approval
        publishJoins(); beep()
        status = "যোগ দেওয়ার অনুরোধ এসেছে • অ্যাপ খুলে অনুমোদন দিন"
        return try {
            approval.latch.await(60, TimeUnit.SECONDS) && approval.accepted &&
                running.get()
        } finally {
            approvals.remove(approval.id)
            publishJoins()
        }.also { if (it) acceptedIdentities.add(identity) }
    }

    /**
     * The steps run in order: rate limit, secure channel keyed by the pin, join JSON, host
     * approval, and then the capacity check under the clients lock. A thrown exception counts as a
     * failed join, but a plain denial returns without counting.
     */
    private fun handshake(socket: Socket) {
        var accepted = false
        try {
            socket.soTimeout = 7000; socket.tcpNoDelay = true
            if (limited()) throw SecurityException("Join limit")
            val channel = OfflineSecurity.connect(this, socket, true, pin)
            val join = JSONObject(String(channel.frames.read(), Charsets.UTF_8))
            // The requested name is cut to 40 characters before it is shown or stored.
            val requestedName = join.optString("name").take(40)
            if (!approve(channel.remote, requestedName)) {
                channel.frames.write("DENIED".toByteArray())
                return
            }
            synchronized(clients) {
                // Checked again under the lock, because several handshake threads can pass
                // approval at the same time.
                if (!running.get() || groupClosing.closing() || clients.size >= 5) {
                    channel.frames.write("FULL".toByteArray()); return
                }
                val id = UUID.randomUUID().toString()
                // Travel is enabled only when the joiner asks for it. The ":travel" suffix tells
                // the client, so both Peers agree.
                val suffix = if (join.optBoolean("travel")) ":travel" else ""
                channel.frames.write("OK:$id$suffix".toByteArray())
                // A 15-second read timeout applies to an established link. A silent peer times out
                // and is closed by its reader.
                socket.soTimeout = 15000
                val peer = Peer(
                    socket, id, requestedName, channel.frames, channel.remote.getLong("exp"),
                    join.optBoolean("travel")
                )
                clients[id] = peer
                peer.run()
                // Setting accepted keeps the finally block from closing the socket, which the Peer
                // now owns.
                publishRoster(); beep(); accepted = true
            }
        } catch (_: Exception) {
            failedJoin()
            try { socket.close() } catch (_: Exception) {}
        } finally {
            pending.remove(socket)
            if (!accepted) try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Joins and reconnects. It gives up when no connection succeeds within 45 s of the start or of
     * the last dropped session.
     */
    private fun startClient() {
        thread(name = "offline-join") {
            var deadline = System.currentTimeMillis() + 45_000L
            var joinedOnce = false
            while (running.get()) {
                var socket: Socket? = null
                try {
                    socket = Socket()
                    pending.add(socket)
                    // Connecting times out after 3.5 s, and attempts repeat about once per second
                    // until the deadline.
                    socket.connect(InetSocketAddress(address, PORT), 3500)
                    socket.soTimeout = 7000; socket.tcpNoDelay = true
                    val channel = OfflineSecurity.connect(this, socket, false, pin)
                    channel.frames.write(
                        JSONObject().put("name", displayName).put("travel", true)
                            .toString().toByteArray()
                    )
                    // 65 s is longer than the host's 60-second approval wait, so the read outlasts
                    // the prompt.
                    socket.soTimeout = 65_000
                    status = "হোস্টের অনুমোদনের অপেক্ষায়…"
                    val response = String(channel.frames.read(), Charsets.UTF_8)
                    // A FULL reply, a DENIED reply or any other non-OK reply ends the session
                    // without a retry.
                    if (!response.startsWith("OK:")) {
                        socket.close()
                        fail(
                            if (response == "FULL") "গ্রুপে ৬ জন পূর্ণ হয়েছে।"
                            else "হোস্ট অনুমোদন দেননি।"
                        )
                        return@thread
                    }
                    // Example: "OK:abc:travel" gives the id "abc" with travel on, while "OK:abc"
                    // gives "abc" with travel off.
                    myId = response.removePrefix("OK:").substringBefore(":")
                    selfId = myId
                    socket.soTimeout = 15000
                    val peer = Peer(
                        socket, "host", "Host", channel.frames, channel.remote.getLong("exp"),
                        response.endsWith(":travel")
                    )
                    client = peer
                    // Removed from pending because the Peer now owns the socket.
                    pending.remove(socket)
                    joinedOnce = true
                    status = "গ্রুপে যুক্ত হয়েছেন • কথা বলুন"
                    beep()
                    peer.run()
                    // Polls every 250 ms until the Peer's threads have closed it.
                    while (running.get() && peer.alive.get()) Thread.sleep(250L)
                    // A close by the host ends the thread. Otherwise the stale link is cleared and
                    // the deadline restarts for a reconnect.
                    if (groupClosing.closing()) return@thread
                    client = null
                    remoteFrames.clear()
                    deadline = System.currentTimeMillis() + 45_000L
                } catch (_: Exception) {
                    try { socket?.close() } catch (_: Exception) {}
                    if (System.currentTimeMillis() > deadline) {
                        fail("হোস্টের সংযোগ পাওয়া যাচ্ছে না। কাছে এসে আবার গ্রুপে যোগ দিন।")
                        return@thread
                    }
                    // Exceptions before the deadline lead to a retry. The status changes only
                    // before the first join, so the reader's reconnect message stays visible.
                    if (!joinedOnce) status = "হোস্টের সঙ্গে সংযোগ হচ্ছে…"
                } finally {
                    socket?.let { pending.remove(it) }
                }
                if (running.get() && !groupClosing.closing()) Thread.sleep(1000L)
                if (groupClosing.closing()) break
            }
        }
    }

    /**
     * Wraps one connection. run() starts a writer and a reader thread, and `alive` turns false
     * once, in close, which stops both.
     */
    inner class Peer(
        val socket: Socket, val id: String, val name: String,
        val channel: SecureFrames, val expiry: Long, val travel: Boolean = false
    ) {
        /**
         * Bounded at twelve. When full, offer drops the oldest packet, so a slow link loses old
         * audio instead of blocking the microphone thread.
         */
        val queue = ArrayBlockingQueue<Packet>(12)
        val alive = AtomicBoolean(true)
        /**
         * Time of the last accepted location packet, used by the host's one-per-second limit.
         */
        @Volatile var lastLocationPacket = 0L
        fun offer(packet: Packet) {
            if (groupClosing.closing()) return
            // Location kinds are dropped for peers that did not negotiate travel.
            if (packet.kind in 3..4 && !travel) return
            // Example: with twelve packets queued, the head is removed and the new packet is
            // appended.
            if (alive.get() && !queue.offer(packet)) { queue.poll(); queue.offer(packet) }
        }
        /**
         * Clears the queue so the close notice is the next packet sent. The Peer stays alive, so
         * the writer still delivers it.
         */
        fun endGroup() {
            if (!alive.get()) return
            queue.clear()
            queue.offer(Packet(5, text = "group_closed"))
        }
        fun close() {
            // compareAndSet closes the socket only once. Closing it unblocks the reader, whose
            // finally block then cleans up.
            if (alive.compareAndSet(true, false)) try { socket.close() } catch (_: Exception) {}
            queue.clear()
        }
        fun run() {
            thread(name = "offline-writer-$id") {
                try {
                    while (running.get() && alive.get()) {
                        // Both threads compare PackageAccess.trustedNow with the peer's `exp` on
                        // every pass. Reaching it throws and closes the link.
                        if (PackageAccess.trustedNow(this@OfflineTalkService) >= expiry)
                            throw SecurityException("Peer grant expired")
                        // Waits at most one second, so `running`, `alive` and the expiry are
                        // checked again while idle.
                        val packet = queue.poll(1, TimeUnit.SECONDS) ?: continue
                        // Each message is a kind byte followed by writeUTF(sender) and the raw
                        // frame for kind 1, or writeUTF(text) for kinds 2 to 5.
                        val out = ByteArrayOutputStream()
                        DataOutputStream(out).apply {
                            writeByte(packet.kind)
                            when (packet.kind) {
                                1 -> { writeUTF(packet.sender); write(packet.audio!!) }
                                2, 3, 4, 5 -> writeUTF(packet.text)
                            }
                        }
                        this@Peer.channel.write(out.toByteArray())
                    }
                } catch (_: Exception) {} finally { close() }
            }
            thread(name = "offline-reader-$id") {
                try {
                    while (running.get() && alive.get()) {
                        if (PackageAccess.trustedNow(this@OfflineTalkService) >= expiry)
                            throw SecurityException("Peer grant expired")
                        val input = DataInputStream(this@Peer.channel.read().inputStream())
                        when (input.readUnsignedByte()) {
                            1 -> {
                                val claimed = input.readUTF()
                                // The frame size is fixed. readFully throws when the payload is
                                // shorter, and that closes the link.
                                val audio = ByteArray(OfflineTalkPcm.FRAME_BYTES); input.readFully(audio)
                                // On the host, the sender is the connection's own id, whatever the
                                // packet claims. A client uses the id that the host relayed.
                                val sender = if (host) id else claimed
                                if (sender.length > 48) throw IOException("Invalid sender")
                                if (OfflineTalkPcm.hasVoice(audio))
                                    voiceAt[sender] = SystemClock.elapsedRealtime()
                                // Own frames are not played back.
                                if (sender != myId) {
                                    val buffer = remoteFrames.computeIfAbsent(sender) {
                                        ArrayBlockingQueue(3)
                                    }
                                    // Keeps the three newest frames by dropping the oldest.
                                    if (!buffer.offer(audio)) { buffer.poll(); buffer.offer(audio) }
                                }
                                // The host relays the frame to every other client under this
                                // connection's id.
                                if (host) clients.values
                                    .filter { it.id != id }
                                    .forEach { it.offer(Packet(1, id, audio)) }
                            }
                            2 -> {
                                // Only clients accept rosters. A roster arriving at the host ends
                                // the link.
                                if (host) throw IOException("Unexpected roster")
                                updateRoster(input.readUTF())
                            }
                            3 -> {
                                if (!travel) throw IOException("Unnegotiated travel")
                                val text = input.readUTF()
                                if (text.length > 1024) throw IOException("Large location")
                                val now = SystemClock.elapsedRealtime()
                                // The host ignores location packets that arrive within 1 s of the
                                // last accepted one, and ignored packets do not move the stamp.
                                // Example: packets at 0, 0.6 and 1.1 s: the ones at 0 and 1.1 s
                                // are accepted and the one at 0.6 s is ignored.
                                if (host && now - lastLocationPacket < 1000L) continue
                                lastLocationPacket = now
                                val data = JSONObject(text)
                                // The host overwrites the id and name with the connection's own
                                // values before storing and relaying.
                                val sender = if (host) id else data.optString("id")
                                if (sender.isBlank() || sender.length > 48) {
                                    throw IOException("Invalid sender")
                                }
                                val senderName = if (host) name else data.optString("name")
                                data.put("id", sender).put("name", senderName)
                                // Relayed to the other clients only when TravelState accepts the
                                // point.
                                val accepted = TravelState.receive(sender, senderName, data)
                                if (host && accepted) clients.values
                                    .filter { it.id != id }
                                    .forEach { it.offer(Packet(3, text = data.toString())) }
                            }
                            4 -> {
                                if (!travel) throw IOException("Unnegotiated travel")
                                val text = input.readUTF()
                                if (text.length > 256) throw IOException("Large state")
                                val data = JSONObject(text)
                                val sender = if (host) id else data.optString("id")
                                if (sender.isBlank() || sender.length > 48) {
                                    throw IOException("Invalid sender")
                                }
                                data.put("id", sender)
                                // A withdrawal marks the sender as stopped sharing. Any other kind
                                // 4 message marks the sender as lost.
                                if (data.optBoolean("withdraw")) TravelState.withdraw(sender)
                                else TravelState.lost(sender)
                                if (host) clients.values.filter { it.id != id }
                                    .forEach {
                                        it.offer(Packet(4, text = data.toString()))
                                    }
                            }
                            5 -> {
                                // Leaves the loop and stops the service on the main thread. The
                                // finally block then takes the client path, which skips reconnect
                                // status while closing.
                                groupClosing.receiveHostClose(
                                    host, input.readUTF()
                                )
                                status = "হোস্ট গ্রুপ বন্ধ করেছেন।"
                                handler.post { stopSelf() }
                                break
                            }
                            else -> throw IOException("Invalid local protocol")
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    // On the host, the entry is removed only if it still maps to this Peer. The
                    // others get a kind 4 message without "withdraw", so they mark the member
                    // lost, and the roster is republished. A client clears travel state and
                    // buffers, and startClient reconnects.
                    close(); remoteFrames.remove(id)
                    if (host) {
                        clients.remove(id, this)
                        voiceAt.remove(id)
                        TravelState.lost(id)
                        clients.values.forEach {
                            it.offer(
                                Packet(
                                    4,
                                    text = JSONObject().put("id", id).toString()
                                )
                            )
                        }
                        publishRoster()
                        if (running.get()) beep()
                    } else if (running.get() && !groupClosing.closing()) {
                        TravelState.disconnectAll()
                        remoteFrames.clear()
                        status = "সংযোগ বিচ্ছিন্ন। মূল ফোনের কাছে ফিরলে পুনরায় সংযোগের চেষ্টা চলছে…"
                        beep()
                    }
                }
            }
        }
    }

    /**
     * Lists the host first under the id "host", then peers sorted by name. Example: host "H" with
     * peers "Y" and "X" gives members ["H","X","Y"] and entries in the same order.
     */
    private fun rosterJson(): String {
        val peers = clients.values.sortedBy { it.name }
        val names = JSONArray().put(displayName)
        peers.forEach { names.put(it.name) }
        val entries = JSONArray().put(
            JSONObject().put("id", "host").put("name", displayName).put("host", true)
        )
        peers.forEach {
            entries.put(JSONObject().put("id", it.id).put("name", it.name).put("host", false))
        }
        return JSONObject().put("members", names).put("entries", entries).toString()
    }

    /**
     * Updates the host's own view first, then sends the same text to each client as kind 2.
     */
    private fun publishRoster() {
        if (!running.get()) return
        val text = rosterJson()
        updateRoster(text)
        clients.values.forEach { it.offer(Packet(2, text = text)) }
    }

    /**
     * More than six names throws, and the catch keeps the previous roster. When "entries" is
     * missing, one is rebuilt with "host" for the first name and "legacy-i" for the rest.
     */
    private fun updateRoster(text: String) {
        try {
            val data = JSONObject(text)
            val list = data.getJSONArray("members")
            if (list.length() > 6) throw IOException("Invalid group size")
            memberNames = list.toString()
            val details = data.optJSONArray("entries") ?: JSONArray().also { rebuilt ->
                for (i in 0 until list.length()) rebuilt.put(
                    JSONObject().put("id", if (i == 0) "host" else "legacy-$i")
                        .put("name", list.getString(i)).put("host", i == 0)
                )
            }
            memberDetails = details.toString()
            roster = (0 until list.length()).joinToString(", ") { list.getString(it) }
            // Example: three members show "3/৬" followed by the joined names. The host's text also
            // starts with the group code.
            status = if (host) "গ্রুপ কোড: $pin\n${list.length()}/৬ জন • $roster"
            else "${list.length()}/৬ জন যুক্ত • $roster"
            // The host drops jitter buffers of senders that are no longer connected. On a client,
            // the set is empty and nothing is pruned.
            val active = if (host) clients.keys else emptySet()
            if (host) remoteFrames.keys.filterNot { it in active }
                .forEach { remoteFrames.remove(it) }
        } catch (_: Exception) {}
    }

    /**
     * Proceeds only when beginHostClose returns true. Waiting approvals wake with accepted false
     * and are denied, each peer queues the close notice, and stopSelf waits 500 ms so the writers
     * can send it.
     */
    private fun endGroup() {
        if (!groupClosing.beginHostClose(host)) return
        status = "হোস্ট গ্রুপ বন্ধ করেছেন।"
        approvals.values.forEach { it.latch.countDown() }
        clients.values.forEach { it.endGroup() }
        handler.postDelayed({ stopSelf() }, 500L)
    }

    private fun beep() {
        handler.post { beepNow() }
    }

    /**
     * Plays a 200 ms beep and releases the generator after 300 ms, once the tone has finished.
     */
    private fun beepNow() {
        if (running.get())
        try {
            val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 45)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 300L)
        } catch (_: Exception) {}
    }

    /**
     * Sets status at once from any thread. The stop runs on the main thread only if the session is
     * still running.
     */
    private fun fail(message: String) {
        status = message
        handler.post { if (running.get()) { beepNow(); stopSelf() } }
    }

    /**
     * Clears `running` before closing sockets, so threads that wake exit without calling fail. It
     * stops the recorder and track before releasing them, releases the effects before the
     * recorder, and then restores the saved audio settings.
     */
    override fun onDestroy() {
        TravelState.disconnectAll()
        // Wakes any waiting approval thread, which then sees accepted false and denies the join.
        approvals.values.forEach { it.latch.countDown() }
        approvals.clear(); pendingJoins = "[]"
        acceptedIdentities.clear()
        running.set(false); active = false; muted = false
        audioStatus = ""; groupCode = ""; memberNames = "[]"; memberDetails = "[]"
        isHost = false; voiceAt.clear()
        // Removes the polls, pending routing and beeps, and the four-hour timer.
        handler.removeCallbacksAndMessages(null)
        try { server?.close() } catch (_: Exception) {}
        pending.forEach { try { it.close() } catch (_: Exception) {} }; pending.clear()
        clients.values.forEach(Peer::close); clients.clear()
        client?.close(); client = null; remoteFrames.clear()
        try { recorder?.stop() } catch (_: Exception) {}
        try { track?.stop() } catch (_: Exception) {}
        effects.forEach { try { it.release() } catch (_: Exception) {} }; effects.clear()
        try { recorder?.release() } catch (_: Exception) {}
        try { track?.release() } catch (_: Exception) {}
        try {
            audio?.unregisterAudioDeviceCallback(devices)
            if (Build.VERSION.SDK_INT >= 31) audio?.clearCommunicationDevice()
            else { audio?.stopBluetoothSco(); audio?.isBluetoothScoOn = false }
            audio?.isSpeakerphoneOn = oldSpeaker; audio?.mode = oldMode
            focus?.let { audio?.abandonAudioFocusRequest(it) }
        } catch (_: Exception) {}
        if (registered) try { unregisterReceiver(p2pReceiver) } catch (_: Exception) {}
        try { p2p?.removeGroup(channel, null) } catch (_: Exception) {}
        try { if (wake?.isHeld == true) wake?.release() } catch (_: Exception) {}
        try { if (wifi?.isHeld == true) wifi?.release() } catch (_: Exception) {}
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
