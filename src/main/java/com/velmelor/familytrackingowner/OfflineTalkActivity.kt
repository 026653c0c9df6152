/*
 * Builds a screen for creating or joining a small offline voice group over Wi-Fi Direct, then
 * hands the formed link to OfflineTalkService, which carries the audio. A tap goes through guard()
 * into create() or into discover() and renderPeers(). Each WifiP2pManager request reports through
 * listener(), which calls connection(). connection() reads the group info and starts the
 * foreground service with the role, the owner address, the code and the name. The screen shares
 * state with the service through OfflineTalkService's static fields (active, status, groupCode,
 * member and join JSON, muted), and renderState() polls them every 700 ms between onStart and
 * onStop. show() writes status text into the service, so status survives this activity being
 * recreated.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.security.SecureRandom

import org.json.JSONArray

/**
 * Must be declared in the manifest. The receiver and the refresh loop live only between onStart
 * and onStop, so any Wi-Fi Direct progress that happens while the screen is hidden is picked up
 * the next time it starts.
 */
class OfflineTalkActivity : Activity() {
    /**
     * Set in onCreate along with channel. Every peer, group and connection call below passes this
     * pair.
     */
    private lateinit var manager: WifiP2pManager
    private lateinit var channel: WifiP2pManager.Channel
    /**
     * Bound to the main looper, so refresh ticks, address-poll retries and the serviceStarting
     * reset all run on the UI thread. onStop removes every pending callback at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts true until a Wi-Fi P2P state broadcast says otherwise. While it is false, guard()
     * refuses actions and the badge shows that Wi-Fi is off.
     */
    private var enabled = true
    /**
     * True from a createGroup or connect request until failure, service start or stopTalk. It
     * blocks new actions in guard() and the join button, and dims actionBox to 55%.
     */
    private var connecting = false
    /**
     * Makes sure unregisterReceiver only runs after a matching registerReceiver.
     */
    private var registered = false
    /**
     * Stays false until onCreate has built every lateinit view. show() and renderState() check it,
     * so an early status message, such as the channel-lost callback, only stores text.
     */
    private var uiReady = false
    /**
     * True between onStart and onStop. P2P success callbacks and connection() drop their results
     * when it is false.
     */
    private var foreground = false
    /**
     * One of "", "host" or "join". An empty mode means no session is intended, so connection()
     * ignores connection broadcasts. "join" is what makes joinCard and the peer list show.
     */
    private var mode = ""
    /**
     * The six-digit code. The host generates it and the joiner copies it from the input. It goes
     * to the service as the "pin" extra, and connection() will not start the service while it is
     * empty.
     */
    private var sessionPin = ""
    /**
     * The signature of the member list last drawn. The rows are rebuilt only when this string
     * changes, not on every 700 ms tick.
     */
    private var renderedMembers = ""
    /**
     * Allows only one requestConnectionInfo in flight at a time. It is cleared in that callback,
     * when the request throws, and in onStop.
     */
    private var requestingInfo = false
    /**
     * Set just before startForegroundService and cleared 1.5 s later. Connection broadcasts that
     * arrive in that window cannot start the service a second time before its active flag turns
     * true.
     */
    private var serviceStarting = false
    /**
     * The elapsedRealtime at which the wait for the group owner's address began. Zero means no
     * wait is running. connection() gives up once 15 s have passed.
     */
    private var addressWaitStarted = 0L
    /**
     * The id of the join request that joinDialog is showing, or "" when no dialog is open.
     */
    private var displayedJoin = ""
    /**
     * At most one dialog is open at a time, always for the first entry of pendingJoins when it was
     * opened.
     */
    private var joinDialog: AlertDialog? = null
    private lateinit var actionBox: LinearLayout
    private lateinit var setupCard: LinearLayout
    private lateinit var codeCard: LinearLayout
    private lateinit var cancelGroup: TextView
    private lateinit var joinCard: LinearLayout
    private lateinit var sessionCard: LinearLayout
    private lateinit var status: TextView
    private lateinit var badge: TextView
    private lateinit var hostCode: TextView
    private lateinit var memberCount: TextView
    private lateinit var memberRow: LinearLayout
    private lateinit var audioNote: TextView
    private lateinit var headsetChoice: LinearLayout
    private lateinit var phoneChoice: LinearLayout
    private lateinit var speakerChoice: LinearLayout
    private lateinit var endGroupChoice: LinearLayout
    private lateinit var muteBox: LinearLayout
    private lateinit var mute: TextView
    /**
     * Starts as null, so the first active render always differs from the muted flag and installs
     * the right microphone icon.
     */
    private var lastMuted: Boolean? = null
    private lateinit var name: EditText
    private lateinit var pin: EditText
    private lateinit var peers: LinearLayout
    /**
     * Redraws the screen from the service's shared fields, then schedules itself again in 700 ms.
     * onStart posts it and onStop removes it, so polling only happens while the screen is visible.
     */
    private val refresh = object : Runnable {
        override fun run() {
            renderState()
            handler.postDelayed(this, 700)
        }
    }

    private fun dp(v: Int) = OfflineTalkUi.dp(this, v)
    /**
     * Vertical LinearLayout. row() below is its horizontal, vertically centred counterpart.
     */
    private fun col() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    private fun txt(
        s: String, size: Float = 15f,
        color: Int = OfflineTalkUi.ink, bold: Boolean = false,
    ) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        setIncludeFontPadding(true)
        setTypeface(Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL))
    }

    /**
     * Adds the view at match_parent width (-1) and wrap_content height (-2), with an optional top
     * margin given in dp.
     */
    private fun addFull(layout: LinearLayout, view: View, top: Int = 0) {
        layout.addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) })
    }

    /**
     * White rounded card with 18 dp padding and a slight elevation. Every section card below is
     * built from it.
     */
    private fun surface(): LinearLayout = col().apply {
        setPadding(dp(18), dp(18), dp(18), dp(18))
        background = OfflineTalkUi.rounded(
            this@OfflineTalkActivity,
            Color.WHITE,
            22,
        )
        elevation = dp(2).toFloat()
    }

    /**
     * Hidden from accessibility services, because the enclosing button or row already carries the
     * text or contentDescription.
     */
    private fun icon(kind: String, color: Int = OfflineTalkUi.blue, sizeDp: Int = 24) =
        OfflineTalkUi.Icon(this, kind, color).apply {
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /**
     * A 44 dp square header button holding a white 22 dp icon. The description is its only
     * accessible label.
     */
    private fun smallAction(
        parent: LinearLayout,
        kind: String,
        description: String,
        onClick: () -> Unit,
    ) {
        val button = FrameLayout(this).apply {
            contentDescription = description; isFocusable = true; isClickable = true
            background = OfflineTalkUi.clickable(
                this@OfflineTalkActivity,
                OfflineTalkUi.rounded(
                    this@OfflineTalkActivity,
                    Color.parseColor("#25FFFFFF"),
                    14,
                ),
            )
            setOnClickListener { onClick() }
            addView(
                icon(kind, Color.WHITE),
                FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER),
            )
        }
        parent.addView(button, LinearLayout.LayoutParams(dp(44), dp(44)))
    }

    /**
     * A tappable row with three parts: an icon tile, a weighted title and description column that
     * takes the leftover width, and a trailing arrow. A primary row gets a gradient background and
     * white text, and a plain one gets a white bordered background.
     */
    private fun action(
        title: String, description: String, kind: String,
        primary: Boolean, run: () -> Unit,
    ): LinearLayout {
        val box = row().apply {
            setPadding(dp(16), dp(15), dp(16), dp(15)); minimumHeight = dp(78)
            isFocusable = true; isClickable = true
            background = OfflineTalkUi.clickable(
                this@OfflineTalkActivity,
                if (primary) OfflineTalkUi.gradient(this@OfflineTalkActivity)
                else OfflineTalkUi.rounded(
                    this@OfflineTalkActivity, Color.WHITE, 20, OfflineTalkUi.border
                ),
            )
            setOnClickListener { run() }
        }
        box.addView(FrameLayout(this).apply {
            background = OfflineTalkUi.rounded(
                this@OfflineTalkActivity,
                Color.parseColor(if (primary) "#25FFFFFF" else "#EDF4FF"),
                14,
            )
            addView(
                icon(kind, if (primary) Color.WHITE else OfflineTalkUi.blue),
                FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER),
            )
        }, LinearLayout.LayoutParams(dp(46), dp(46)))
        box.addView(col().apply {
            addFull(
                this,
                txt(
                    title, 17f,
                    if (primary) Color.WHITE else OfflineTalkUi.ink, true,
                ),
            )
            // An empty description leaves the title alone. renderPeers does not rely on this and
            // always passes one, but the search button passes "".
            if (description.isNotEmpty()) {
                addFull(
                    this,
                    txt(
                        description,
                        12f,
                        if (primary) Color.parseColor("#DCE9FF") else OfflineTalkUi.muted,
                    ),
                    2,
                )
            }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply {
            leftMargin = dp(13); rightMargin = dp(7)
        })
        box.addView(icon("arrow", if (primary) Color.WHITE else OfflineTalkUi.blue, 18))
        return box
    }

    /**
     * A numeric field accepts digits only, up to 6, in large centred spaced text. A name field
     * allows up to 40 characters, which matches the take(40) used when the name is saved.
     */
    private fun input(hint: String, numeric: Boolean = false) = EditText(this).apply {
        this.hint = hint; setTextColor(OfflineTalkUi.ink); setHintTextColor(OfflineTalkUi.muted)
        textSize = if (numeric) 25f else 16f; setSingleLine()
        setPadding(dp(14), dp(10), dp(14), dp(10)); minimumHeight = dp(52)
        background = OfflineTalkUi.rounded(
            this@OfflineTalkActivity, OfflineTalkUi.mist, 14,
            OfflineTalkUi.border,
        )
        inputType =
            if (numeric) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        filters = arrayOf(InputFilter.LengthFilter(if (numeric) 6 else 40))
        if (numeric) {
            gravity = Gravity.CENTER
            letterSpacing = .18f
        }
    }

    /**
     * Children are added in a fixed order: the icon at index 0 and the label at index 1. muteBox
     * relies on this order to find and swap them.
     */
    private fun chip(title: String, kind: String, run: () -> Unit) = row().apply {
        gravity = Gravity.CENTER; minimumHeight = dp(52); setPadding(dp(8), dp(10), dp(8), dp(10))
        isClickable = true; isFocusable = true
        background = OfflineTalkUi.clickable(
            this@OfflineTalkActivity,
            OfflineTalkUi.rounded(
                this@OfflineTalkActivity,
                OfflineTalkUi.mist,
                14,
                OfflineTalkUi.border,
            ),
            14,
        )
        addView(icon(kind, OfflineTalkUi.blue, 21))
        addView(
            txt(title, 14f, OfflineTalkUi.ink, true),
            LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(7) },
        )
        setOnClickListener { run() }
    }

    /**
     * Builds the whole view tree in code, restores drafts and session state, and does a first
     * render. The Wi-Fi Direct work only starts from user taps or broadcasts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = OfflineTalkUi.navy
        window.navigationBarColor = OfflineTalkUi.mist
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        // The lambda passed to initialize is the channel-disconnected callback. It may fire before
        // uiReady, in which case show() only stores the message.
        manager = getSystemService(WIFI_P2P_SERVICE) as WifiP2pManager
        channel = manager.initialize(this, mainLooper) { show("Wi-Fi সংযোগ সেবা বন্ধ হয়েছে। আবার স্ক্রিনটি খুলুন।") }
        // Restores the mode and code after recreation. With no saved state, the code falls back to
        // the service's current groupCode, so a running session still shows its code.
        mode = savedInstanceState?.getString("mode").orEmpty()
        sessionPin = savedInstanceState?.getString("pin") ?: OfflineTalkService.groupCode
        val root = col().apply {
            setBackgroundColor(OfflineTalkUi.navy)
        }
        val scroller = ScrollView(this).apply {
            isFillViewport = true; setBackgroundColor(OfflineTalkUi.mist)
            clipToPadding = false
        };
        val content = col(); scroller.addView(content); root.addView(
            scroller,
            LinearLayout.LayoutParams(-1, -1),
        ); setContentView(root)
        // Pads the root by the system bars, and at the bottom by whichever is larger, the
        // navigation bar or the keyboard. Together with ADJUST_RESIZE this keeps the input fields
        // above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, inset ->
            val bars = inset.getInsets(
                WindowInsetsCompat.Type.systemBars()
            );
            val keyboard = inset.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                bars.left, bars.top, bars.right,
                maxOf(bars.bottom, keyboard.bottom),
            );
            inset
        };
        ViewCompat.requestApplyInsets(root)
        // The gradient header becomes child 0 of content, with back and settings buttons, the
        // title and the status badge.
        content.addView(col().apply {
            background =
                OfflineTalkUi.gradient(this@OfflineTalkActivity, 26)
            setPadding(dp(22), dp(14), dp(22), dp(24))
            addView(row().apply {
                smallAction(
                    this,
                    "back",
                    "অ্যাপে ফিরে যান",
                ) { finish() }
                addView(
                    txt("FAMILY  /  TALK", 12f, Color.parseColor("#D7E7FF"), true)
                        .apply { gravity = Gravity.CENTER; letterSpacing = .12f },
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                smallAction(
                    this,
                    "settings",
                    "অডিও সেটিংস ও ব্যবহারবিধি",
                ) { settings() }
            })
            addFull(this, row().apply {
                addView(icon("groupCall", Color.WHITE, 54))
                addView(
                    txt("অফলাইন গ্রুপ কথা", 23f, Color.WHITE, true),
                    LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(12) },
                )
            }, 15)
            addFull(this, txt("কাছের বন্ধুদের সঙ্গে, ইন্টারনেট ছাড়াই", 14f, Color.parseColor("#DFEAFF")), 3)
            addFull(this, row().apply {
                badge = txt("প্রস্তুত", 12f, Color.WHITE, true).apply {
                    setPadding(
                        dp(12),
                        dp(7),
                        dp(12),
                        dp(7),
                    )
                    background = OfflineTalkUi.rounded(
                        this@OfflineTalkActivity, Color.parseColor("#28FFFFFF"), 30
                    )
                }
                addView(badge)
                addView(
                    txt("সর্বোচ্চ ৬ জন", 12f, Color.parseColor("#DCEAFF")),
                    LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(12) },
                )
            }, 16)
        })
        // This padded column is child 1 of content. Every card after it is appended through
        // content.getChildAt(1), so it has to stay the second child.
        content.addView(col().apply { setPadding(dp(18), dp(16), dp(18), dp(26)) })
        setupCard = surface().apply {
            addFull(this, row().apply {
                addView(icon("person"))
                addView(
                    txt("আপনার পরিচয়", 15f, OfflineTalkUi.ink, true),
                    LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(9) },
                )
            })
            // The name comes from the unsaved draft first, then from the name saved by guard() in
            // prefs, and finally from the device model.
            name = input("আপনার নাম")
            name.setText(
                savedInstanceState?.getString("draft_name")
                    ?: getSharedPreferences("offline_talk", MODE_PRIVATE)
                        .getString("name", Build.MODEL)
            )
            addFull(this, name, 12)
        }
        (content.getChildAt(1) as LinearLayout).addView(setupCard)
        // Holds the two entry buttons. Create goes through guard(). Join only switches mode so
        // that joinCard appears, and permission checks wait until the search button is pressed.
        actionBox = col().apply {
            addFull(
                this,
                action(
                    "নতুন গ্রুপ তৈরি",
                    "বন্ধুদের আপনার গ্রুপে যুক্ত করুন",
                    "groupCall",
                    true,
                ) { guard { create() } },
            )
            addFull(
                this,
                action(
                    "গ্রুপে যোগ দিন",
                    "বন্ধুর দেওয়া কোড দিয়ে যুক্ত হোন",
                    "search",
                    false,
                ) {
                    // Refused while a session is active or a connection is pending, so the mode
                    // cannot change under a running group.
                    if (!OfflineTalkService.active && !connecting) {
                        mode = "join"; renderState(); pin.requestFocus()
                    } else toast("বর্তমান গ্রুপ থেকে বের হয়ে আবার চেষ্টা করুন।")
                },
                10,
            )
        }
        (content.getChildAt(1) as LinearLayout).addView(actionBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        // Shows the code to share. renderState shows it only for a host, or during an active
        // session, and only when a code exists.
        codeCard = surface().apply {
            addFull(this, row().apply {
                addView(
                    txt("গ্রুপের কোড", 14f, OfflineTalkUi.muted, true),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                addView(
                    chip("কপি", "copy") {
                        // The same fallback renderState uses. When neither the local code nor the
                        // service code is set, nothing is copied.
                        val code =
                            sessionPin.ifEmpty { OfflineTalkService.groupCode }
                        if (code.isNotEmpty()) {
                            val clipboard =
                                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("গ্রুপের কোড", code)
                            )
                            toast("গ্রুপের কোড কপি হয়েছে।")
                        }
                    },
                    LinearLayout.LayoutParams(-2, -2),
                )
            })
            hostCode = txt(
                "",
                30f,
                OfflineTalkUi.blue,
                true,
            ).apply {
                gravity = Gravity.CENTER
                letterSpacing = .15f; setPadding(0, dp(8), 0, dp(4))
            }
            addFull(this, hostCode)
            addFull(
                this,
                txt(
                    "বন্ধুদের এই ৬ সংখ্যার কোডটি দিন",
                    12f,
                    OfflineTalkUi.muted,
                ).apply { gravity = Gravity.CENTER },
                5,
            )
            // Cancels a pending group before the service starts. renderState hides it once the
            // session is active, and sessionCard's leave button takes over.
            cancelGroup = TextView(this@OfflineTalkActivity).apply {
                text = "গ্রুপ বাতিল করুন"
                this.textSize = 13f
                setTextColor(OfflineTalkUi.red)
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                gravity = Gravity.CENTER
                minimumHeight = dp(48); isClickable = true
                isFocusable = true
                setOnClickListener { stopTalk() }
            }
            addFull(this, cancelGroup, 4)
        }
        (content.getChildAt(1) as LinearLayout).addView(codeCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        joinCard = surface().apply {
            addFull(
                this,
                txt("বন্ধুর গ্রুপে যোগ দিন", 17f, OfflineTalkUi.ink, true),
            )
            addFull(
                this,
                txt("হোস্টের দেওয়া ৬ সংখ্যার কোড লিখুন", 12f, OfflineTalkUi.muted),
                3,
            )
            pin = input("৬ সংখ্যার কোড", true)
            pin.setText(savedInstanceState?.getString("draft_code") ?: sessionPin)
            addFull(this, pin, 12)
            addFull(
                this,
                action("কাছের গ্রুপ খুঁজুন", "", "search", true) {
                    guard {
                        // Requires exactly six ASCII digits, so "12345" or "12a456" stops here
                        // before any discovery runs.
                        if (!Regex("[0-9]{6}").matches(pin.text.toString())) {
                            toast("প্রথমে হোস্টের ৬ সংখ্যার কোড লিখুন।")
                        } else {
                            // Clears focus and hides the keyboard so the peer list below the field
                            // can be seen.
                            name.clearFocus()
                            pin.clearFocus()
                            val input =
                                getSystemService(INPUT_METHOD_SERVICE) as
                                        InputMethodManager
                            input.hideSoftInputFromWindow(pin.windowToken, 0)
                            discover()
                        }
                    }
                },
                12,
            )
            // Filled by renderPeers, and cleared by stopTalk.
            peers = col(); addFull(this, peers, 8)
        }
        (content.getChildAt(1) as LinearLayout).addView(joinCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        (content.getChildAt(1) as LinearLayout).addView(surface().apply {
            addView(row().apply {
                addView(icon("wifi", OfflineTalkUi.green))
                addView(
                    txt("সংযোগের অবস্থা", 14f, OfflineTalkUi.ink, true),
                    LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(9) },
                )
            })
            // Starts from the service's shared status, so a message set before recreation is still
            // there.
            status = txt(OfflineTalkService.status, 13f, OfflineTalkUi.muted)
                .apply { setLineSpacing(dp(3).toFloat(), 1f) }
            addFull(this, status, 9)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        sessionCard = surface().apply {
            addFull(this, row().apply {
                addView(
                    txt("আপনার গ্রুপ", 17f, OfflineTalkUi.ink, true),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                memberCount = txt("", 12f, OfflineTalkUi.green, true)
                addView(memberCount)
            })
            memberRow = col()
            addFull(this, memberRow, 16)
            addFull(
                this,
                txt(
                    "অডিও কোথায় শুনবেন",
                    12f,
                    OfflineTalkUi.muted,
                    true,
                ),
                18,
            )
            addFull(this, row().apply {
                headsetChoice = chip("Bluetooth / হেডফোন", "headset") { headset() }
                phoneChoice = chip("ফোন", "phone") {
                    // Audio routing is sent to the service as an intent action, and only while a
                    // session is active. The highlighted choice comes from selectedAudio on the
                    // next render.
                    if (OfflineTalkService.active) startService(
                        Intent(
                            this@OfflineTalkActivity,
                            OfflineTalkService::class.java,
                        ).setAction("PHONE")
                    )
                }
                addView(phoneChoice, LinearLayout.LayoutParams(0, -2, 1f))
                speakerChoice = chip("লাউডস্পিকার", "speaker") {
                    if (OfflineTalkService.active) startService(
                        Intent(
                            this@OfflineTalkActivity,
                            OfflineTalkService::class.java,
                        ).setAction("SPEAKER")
                    )
                }
                addView(
                    speakerChoice,
                    LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(8) },
                )
            }, 9)
            addFull(this, headsetChoice, 8)
            audioNote = txt("", 12f, OfflineTalkUi.muted).apply {
                gravity = Gravity.CENTER
            }
            addFull(this, audioNote, 8)
            addFull(this, row().apply {
                // Flips the service's shared muted flag directly. The label, icon and background
                // follow on the next renderState tick.
                muteBox = chip("", "mic") {
                    if (OfflineTalkService.active) {
                        OfflineTalkService.muted = !OfflineTalkService.muted
                    }
                }
                // Index 1 is the chip's label, given the icon-then-label order in chip().
                mute = muteBox.getChildAt(1) as TextView
                addView(muteBox, LinearLayout.LayoutParams(0, -2, 1f))
                addView(
                    chip("বের হন", "leave") { stopTalk() }
                        .apply {
                            background = OfflineTalkUi.clickable(
                                this@OfflineTalkActivity,
                                OfflineTalkUi.rounded(
                                    this@OfflineTalkActivity,
                                    Color.parseColor("#FFF0F2"), 14,
                                ),
                            )
                        },
                    LinearLayout.LayoutParams(0, -2, .7f).apply { leftMargin = dp(8) },
                )
            }, 14)
            // Shown only to the group owner. It sends END_GROUP, then clears the local mode and
            // code so the code card does not come back after the session ends.
            endGroupChoice = chip(
                "সবাইকে বের করে গ্রুপ বন্ধ করুন",
                "group",
            ) {
                if (OfflineTalkService.active && OfflineTalkService.isHost) {
                    startService(
                        Intent(
                            this@OfflineTalkActivity,
                            OfflineTalkService::class.java,
                        ).setAction("END_GROUP")
                    )
                    mode = ""
                    sessionPin = ""
                    pin.setText("")
                }
            }.apply {
                background = OfflineTalkUi.clickable(
                    this@OfflineTalkActivity,
                    OfflineTalkUi.rounded(
                        this@OfflineTalkActivity,
                        Color.parseColor("#FFF0F2"),
                        14,
                        OfflineTalkUi.red,
                    ),
                )
            }
            addFull(this, endGroupChoice, 12)
        }
        (content.getChildAt(1) as LinearLayout).addView(sessionCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        (content.getChildAt(1) as LinearLayout).addView(chip("ব্যবহারের নিয়ম", "info") { instructions() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        (content.getChildAt(1) as LinearLayout).addView(
            txt(
                "Wi-Fi চালু রাখুন • হেডফোন ছাড়াও কথা বলা যায়",
                12f,
                OfflineTalkUi.muted,
            ).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
        )
        // uiReady must be set before this first render, because renderState returns early without
        // it.
        uiReady = true
        renderState()
        // The screen still builds on devices without Wi-Fi Direct. guard() repeats this check
        // before every action.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) show("এই ফোনে Wi-Fi Direct সমর্থন নেই।")
    }

    /**
     * Runs on every refresh tick and every show(). It first reconciles the join-approval dialog,
     * then sets card visibility, the badge and the status, then draws the active-session controls.
     */
    private fun renderState() {
        if (!uiReady) return
        // Malformed or missing JSON counts as no pending requests.
        val pending = try {
            JSONArray(OfflineTalkService.pendingJoins)
        } catch (e: Exception) {
            JSONArray()
        }
        // With no requests, an open dialog is closed. dismiss() does not run the cancel listener,
        // so closing it here sends no refusal.
        if (pending.length() == 0) {
            joinDialog?.dismiss()
            joinDialog = null
            displayedJoin = ""
        } else if (joinDialog == null) {
            // The request must have an "id". The name and account use optString, so a missing one
            // shows as empty text.
            val request = pending.getJSONObject(0)
            val id = request.getString("id")
            displayedJoin = id
            joinDialog = AlertDialog.Builder(this)
                .setTitle("গ্রুপে যোগ দেওয়ার অনুরোধ")
                .setMessage(
                    "${request.optString("name")}\n" +
                            "প্যাকেজ যাচাই হয়েছে • ${request.optString("account")}\n" +
                            "আপনি কি এই ব্যক্তিকে চেনেন?"
                )
                .setPositiveButton("যোগ দিতে দিন") { _, _ ->
                    OfflineTalkService.decideJoin(
                        id,
                        true,
                    )
                }
                .setNegativeButton("অনুমতি দেব না") { _, _ ->
                    OfflineTalkService.decideJoin(
                        id,
                        false,
                    )
                }
                .setOnCancelListener { OfflineTalkService.decideJoin(id, false) }
                .create()
            joinDialog?.show()
        } else {
            // A dialog is already open. It stays until its id leaves pendingJoins, for example
            // after a decision, and the next tick then opens one for the next request.
            var stillPending = false
            for (index in 0 until pending.length()) {
                if (pending.getJSONObject(index).optString("id") == displayedJoin) {
                    stillPending = true; break
                }
            }
            if (!stillPending) {
                joinDialog?.dismiss()
                joinDialog = null
                displayedJoin = ""
            }
        }
        // Example: host before the service is active means setup, action and code cards are
        // visible, plus cancel. Once active, setup, action and join cards are hidden, the session
        // card appears, and the code card stays while a code exists.
        val active = OfflineTalkService.active
        setupCard.visibility = if (active) View.GONE else View.VISIBLE
        actionBox.visibility = if (active) View.GONE else View.VISIBLE
        actionBox.alpha = if (connecting) .55f else 1f
        joinCard.visibility = if (mode == "join" && !active) View.VISIBLE else View.GONE
        val code = sessionPin.ifEmpty { OfflineTalkService.groupCode }
        codeCard.visibility =
            if (code.isNotEmpty() && (mode == "host" || active)) View.VISIBLE else View.GONE
        hostCode.text = code
        cancelGroup.visibility = if (active) View.GONE else View.VISIBLE
        sessionCard.visibility = if (active) View.VISIBLE else View.GONE
        // A status containing either substring is treated as a reconnect in progress, which picks
        // the reconnect badge.
        val waiting = OfflineTalkService.status.contains("বিচ্ছিন্ন") ||
                OfflineTalkService.status.contains("পুনরায়")
        // The first matching branch wins. Wi-Fi being off outranks everything, and an active
        // session whose memberNames is "[]" (an empty list) still shows as joining.
        badge.text = when {
            !enabled -> "Wi-Fi বন্ধ"
            active && waiting -> "সংযোগ ফিরছে"
            active && OfflineTalkService.memberNames == "[]" -> "যুক্ত হচ্ছে…"
            active -> "গ্রুপ চালু"
            connecting -> "যুক্ত হচ্ছে…"
            else -> "প্রস্তুত"
        }
        // A status containing "/৬" is replaced by a fixed connected message. Any other status text
        // is shown as it is.
        status.text = if (active && OfflineTalkService.status.contains("/৬"))
            "আপনি গ্রুপে যুক্ত আছেন। এখন কথা বলতে পারেন।"
        else OfflineTalkService.status
        if (active) {
            endGroupChoice.visibility =
                if (OfflineTalkService.isHost) View.VISIBLE else View.GONE
            mute.text =
                if (OfflineTalkService.muted) "মাইক চালু করুন" else "মাইক চালু আছে"
            mute.contentDescription =
                if (OfflineTalkService.muted) "মাইক চালু করুন" else "মাইক বন্ধ করুন"
            // The icon is swapped only when the muted state changes. Index 0 is the chip's icon
            // slot, and the new icon goes back into the same slot.
            if (lastMuted != OfflineTalkService.muted) {
                muteBox.removeViewAt(0)
                muteBox.addView(
                    icon(
                        if (OfflineTalkService.muted) "muted" else "mic",
                        if (OfflineTalkService.muted) OfflineTalkUi.red
                        else OfflineTalkUi.blue,
                        21,
                    ),
                    0,
                )
                lastMuted = OfflineTalkService.muted
            }
            // The background is rebuilt on every tick: a red tint while muted, a blue tint
            // otherwise.
            muteBox.background = OfflineTalkUi.clickable(
                this,
                OfflineTalkUi.rounded(
                    this,
                    Color.parseColor(
                        if (OfflineTalkService.muted) "#FFF0F2" else "#EAF2FF"
                    ), 14,
                ),
            )
            // Strips two emoji prefixes from the service's audio text before showing it.
            audioNote.text = OfflineTalkService.audioStatus
                .replace("📱 ", "").replace("🎧 ", "")
            renderSelected(headsetChoice, "headset")
            renderSelected(phoneChoice, "phone")
            renderSelected(speakerChoice, "speaker")
            val details =
                try {
                    JSONArray(OfflineTalkService.memberDetails)
                } catch (e: Exception) {
                    JSONArray()
                }
            // Builds a string of speaking flags, one per member, in list order. It joins the
            // signature below, so talking indicators refresh even when the member list itself has
            // not changed.
            val speakingState = (0 until details.length()).joinToString { index ->
                OfflineTalkService.speaking(details.getJSONObject(index).optString("id")).toString()
            }
            val signature =
                OfflineTalkService.memberDetails + speakingState + OfflineTalkService.selfId
            if (renderedMembers != signature) {
                renderedMembers = signature
                renderMembers()
            }
        } else {
            // When no session is active the rows are cleared and the signature reset, so the next
            // activation always rebuilds them.
            renderedMembers = ""; memberRow.removeAllViews()
        }
    }

    /**
     * Highlights the chip whose key ("headset", "phone" or "speaker") equals the service's
     * selectedAudio, and gives the others the neutral style.
     */
    private fun renderSelected(view: LinearLayout, target: String) {
        val selected = OfflineTalkService.selectedAudio == target
        view.background = OfflineTalkUi.clickable(
            this@OfflineTalkActivity,
            OfflineTalkUi.rounded(
                this@OfflineTalkActivity,
                if (selected) Color.parseColor("#E5F7F1") else OfflineTalkUi.mist, 14,
                if (selected) OfflineTalkUi.green else OfflineTalkUi.border,
            ),
        )
    }

    /**
     * Rebuilds every member row from memberDetails JSON. Each entry gives an id, name and host
     * flag, and the speaking state comes from the service per id.
     */
    private fun renderMembers() {
        memberRow.removeAllViews(); val current = try {
            JSONArray(OfflineTalkService.memberDetails)
        } catch (e: Exception) {
            JSONArray()
        }
        // Shows the full count even past six. Seven entries would read 7/৬ while the loop below
        // draws only six rows.
        memberCount.text = "${current.length()}/৬ জন"
        for (index in 0 until minOf(current.length(), 6)) {
            val item = current.getJSONObject(index)
            val id = item.optString("id")
            val speaking = OfflineTalkService.speaking(id)
            // Marks this device's own row by comparing each id with the service's selfId.
            val me = id == OfflineTalkService.selfId
            memberRow.addView(row().apply {
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = OfflineTalkUi.rounded(
                    this@OfflineTalkActivity,
                    if (speaking) Color.parseColor("#E5F7F1") else OfflineTalkUi.mist, 14,
                )
                addView(FrameLayout(this@OfflineTalkActivity).apply {
                    background = OfflineTalkUi.gradient(this@OfflineTalkActivity, 14)
                    // The avatar letter is the first character of the name. "?" appears only when
                    // the name key is missing entirely, and an empty name gives a blank avatar.
                    addView(
                        txt(
                            item.optString("name", "?").take(1),
                            18f,
                            Color.WHITE,
                            true,
                        ).apply { gravity = Gravity.CENTER },
                        FrameLayout.LayoutParams(-1, -1),
                    )
                }, LinearLayout.LayoutParams(dp(42), dp(42)))
                addView(col().apply {
                    addFull(this, txt(
                        item.optString("name") + if (me) " (আপনি)" else "",
                        14f, OfflineTalkUi.ink, true,
                    ).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    })
                    addFull(
                        this,
                        txt(
                            (if (item.optBoolean("host")) "গ্রুপ নির্মাতা" else "সদস্য") +
                                    " • " + if (speaking) "কথা বলছেন" else "যুক্ত আছেন",
                            11f,
                            if (speaking) OfflineTalkUi.green else OfflineTalkUi.muted,
                        ), 2,
                    )
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(10) })
                addView(
                    icon(
                        if (speaking) "mic" else "person",
                        if (speaking) OfflineTalkUi.green else OfflineTalkUi.muted,
                        22,
                    ),
                )
            }, LinearLayout.LayoutParams(-1, -2).apply {
                // Every row except the first gets a 7 dp gap above it.
                topMargin = if (index == 0) 0 else dp(7)
            })
        }
    }

    /**
     * Android 12 and later need the BLUETOOTH_CONNECT runtime permission before Bluetooth routing.
     * When it is missing, request code 731 resumes the switch in onRequestPermissionsResult.
     */
    private fun headset() {
        if (!OfflineTalkService.active) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 731
            )
        } else {
            startService(
                Intent(
                    this,
                    OfflineTalkService::class.java,
                ).setAction("HEADSET")
            )
        }
    }

    /**
     * Item 0 opens the system Bluetooth settings, and any other item shows the instructions.
     */
    private fun settings() {
        AlertDialog.Builder(this)
            .setTitle("অডিও ও সহায়তা")
            .setItems(
                arrayOf(
                    "Bluetooth হেডফোন কানেক্ট করুন",
                    "ব্যবহারের নিয়ম",
                )
            ) { _, which ->
                if (which == 0) startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                else instructions()
            }
            .setNegativeButton("বন্ধ করুন", null).show()
    }

    private fun instructions() {
        AlertDialog.Builder(this)
            .setTitle("অফলাইন কথা চালানোর নিয়ম")
            .setMessage(
                "১. Wi-Fi ও Location চালু রাখুন। প্রথমে সবাই কাছাকাছি দাঁড়ান।\n\n" +
                        "২. একজন গ্রুপ তৈরি করবেন। অন্যরা তাঁর ৬ সংখ্যার কোড দিয়ে যোগ দেবেন।\n\n" +
                        "৩. নিজের হেডফোন নিজের ফোনে কানেক্ট করুন। Bluetooth হেডফোন, ‘ফোন’ (কানে রেখে) অথবা ‘লাউডস্পিকার’ বেছে নিন।\n\n" +
                        "৪. স্ক্রিন বন্ধ বা অ্যাপে ফিরে গেলেও কথা চলবে। সবাই নিজের ফোনে সদস্যদের তালিকা দেখতে পাবেন। ‘বের হন’ চাপলে আপনি বের হবেন। শুধু গ্রুপ নির্মাতা এক ক্লিকে পুরো গ্রুপ বন্ধ করতে পারবেন। Force stop করলে সেশন বন্ধ হয়।\n\n" +
                        "প্যাকেজ অনলাইনে আগে যাচাই করে নিন। মেয়াদ শেষ হলে কথা বন্ধ হবে। রেঞ্জ ফোন ও বাধার ওপর নির্ভর করে; পাহাড়ে ৫০০ মিটার নিশ্চিত নয়।"
            )
            .setPositiveButton("বুঝেছি", null).show()
    }

    /**
     * The permission list grows with the SDK. Below 31 it is microphone and fine location only; 31
     * and 32 add Bluetooth connect; 33 and later also add nearby Wi-Fi devices and notifications.
     */
    private fun needed() = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
    }.toTypedArray()

    /**
     * Notifications and Bluetooth are asked for, but denying them does not block group actions.
     * Only the microphone, location and, on 33+, nearby-devices permissions must be granted.
     */
    private fun permitted() = needed().filterNot {
        it == Manifest.permission.POST_NOTIFICATIONS || it == Manifest.permission.BLUETOOTH_CONNECT
    }.all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Runs the checks in a fixed order before any group action: package access, Wi-Fi Direct
     * support, permissions (asking with code 730), Wi-Fi state, then no session or connection
     * already running. Each failure sets a message and returns.
     */
    private fun guard(action: () -> Unit) {
        if (!PackageAccess.allowed(this)) {
            show("এই সুবিধার জন্য সক্রিয় প্যাকেজ প্রয়োজন। প্যাকেজ থাকলে একবার ইন্টারনেট চালু করে অ্যাপ খুলুন।"); return
        }
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            show("এই ফোনে Wi-Fi Direct সমর্থন নেই।"); return
        }
        if (!permitted()) {
            ActivityCompat.requestPermissions(
                this, needed(), 730
            ); return
        }
        if (!enabled) {
            show("Wi-Fi চালু করে আবার চাপুন।"); return
        }; if (OfflineTalkService.active || connecting) {
            toast("বর্তমান গ্রুপ থেকে বের হয়ে আবার চেষ্টা করুন।"); return
        }
        // Saves the typed name, cut to 40 characters, before the action, so it is restored next
        // time even if the action fails.
        getSharedPreferences(
            "offline_talk",
            MODE_PRIVATE,
        ).edit()
            .putString("name", name.text.toString().take(40)).apply()
        // Any exception from the action clears connecting so buttons work again, is recorded
        // through CrashDiagnostics, and leaves a status message.
        try {
            action()
        } catch (e: Exception) {
            connecting = false
            CrashDiagnostics.record(this, "offline group action", e)
            show("গ্রুপ চালু হয়নি। Wi-Fi ও Nearby devices অনুমতি পরীক্ষা করুন।")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(
            requestCode, permissions,
            grantResults,
        )
        // The reply to headset()'s Bluetooth request. Routing switches to the headset only if the
        // permission was granted and the session is still active.
        if (requestCode == 731) {
            if (grantResults.firstOrNull() ==
                PackageManager.PERMISSION_GRANTED && OfflineTalkService.active
            ) {
                startService(
                    Intent(
                        this,
                        OfflineTalkService::class.java,
                    ).setAction("HEADSET")
                )
            } else {
                toast("হেডফোনের অনুমতি হয়নি। মোবাইলের মাইক ও ইয়ারপিস ব্যবহার করুন।")
            }
        }
        // The reply to guard()'s request. It re-checks with permitted() instead of reading
        // grantResults, so the message matches the permissions that are actually held.
        if (requestCode == 730) show(
            if (permitted()) "অনুমতি হয়েছে। এবার গ্রুপ তৈরি বা খুঁজুন চাপুন।"
            else "মাইক, Nearby devices ও Location অনুমতি প্রয়োজন।"
        )
    }

    /**
     * Wraps a success step for WifiP2pManager calls. Success is ignored once the screen has
     * stopped or is finishing. Failure always clears connecting and turns the reason code into a
     * status message.
     */
    private fun listener(ok: () -> Unit) = object : WifiP2pManager.ActionListener {
        override fun onSuccess() {
            if (!foreground || isFinishing || isDestroyed) return
            try {
                ok()
            } catch (e: Exception) {
                connecting = false
                CrashDiagnostics.record(this@OfflineTalkActivity, "offline Wi-Fi callback", e)
                show("Wi-Fi সংযোগ হয়নি। আবার চেষ্টা করুন।")
            }
        }

        override fun onFailure(reason: Int) {
            connecting = false; show(
                when (reason) {
                    WifiP2pManager.P2P_UNSUPPORTED -> "এই ফোনে Wi-Fi Direct সমর্থন নেই।"
                    WifiP2pManager.BUSY -> "Wi-Fi ব্যস্ত। গ্রুপ থেকে বের হয়ে আবার চেষ্টা করুন।"
                    else -> "সংযোগ হয়নি ($reason)। Wi-Fi ও Location চালু করে আবার চেষ্টা করুন।"
                },
            )
        }
    }

    /**
     * Starts hosting: makes a fresh code, switches to host mode and asks the framework to create a
     * group with this device as owner.
     */
    private fun create() {
        addressWaitStarted = 0L
        // nextInt(900000) gives 0 to 899999, so the code is always 100000 to 999999: six digits
        // with no leading zero.
        sessionPin = (100000 + SecureRandom().nextInt(900000)).toString()
        pin.setText(sessionPin)
        mode = "host"; connecting = true; show("গ্রুপ তৈরি হচ্ছে…")
        try {
            // Success only means the request was accepted. connection() may find the group not yet
            // formed and return, in which case the later connection-changed broadcast calls it
            // again.
            manager.createGroup(
                channel,
                listener { connection() },
            )
        } catch (e: SecurityException) {
            connecting = false; show("Nearby devices ও Location অনুমতি দিন।")
        }
    }

    /**
     * Starts peer discovery. A successful start asks for the current peer list once, and later
     * changes arrive through the peers-changed broadcast.
     */
    private fun discover() {
        mode = "join"; show("গ্রুপের কোড লিখে নিচের হোস্ট ফোনটি বেছে নিন।")
        try {
            manager.discoverPeers(
                channel,
                listener {
                    try {
                        manager.requestPeers(
                            channel
                        ) { list: WifiP2pDeviceList -> renderPeers(list.deviceList) }
                    } catch (e: SecurityException) {
                        show("Nearby devices অনুমতি দিন।")
                    }
                },
            )
        } catch (e: SecurityException) {
            show("Nearby devices ও Location অনুমতি দিন।")
        }
    }

    /**
     * Redraws the peer list from scratch on every call. Outside join mode it stays empty, so peer
     * broadcasts while hosting show nothing.
     */
    private fun renderPeers(devices: Collection<WifiP2pDevice>) {
        peers.removeAllViews(); if (mode != "join") return
        if (devices.isEmpty()) {
            peers.addView(
                TextView(this).apply {
                    text =
                        "ফোন পাওয়া যায়নি। হোস্টকে গ্রুপ তৈরি করতে বলুন, তারপর আবার খুঁজুন।"
                }); return
        }
        devices.forEach { device ->
            addFull(
                peers,
                action(device.deviceName, "গ্রুপে যুক্ত হতে চাপুন", "wifi", false) {
                    guard {
                        // Re-checks the code at tap time, because it may have been edited after
                        // the search started.
                        val typedPin = pin.text.toString()
                        if (!Regex("[0-9]{6}").matches(typedPin)) {
                            toast("হোস্টের ৬ সংখ্যার কোড লিখুন।"); return@guard
                        }
                        sessionPin = typedPin; addressWaitStarted = 0L
                        mode = "join"; connecting = true; show("যোগ হচ্ছে… ফোনের সংযোগ অনুমোদন করুন।")
                        try {
                            manager.connect(
                                channel,
                                WifiP2pConfig().apply {
                                    // The minimum group-owner intent asks the framework to make
                                    // this device the client, so the hosting phone stays the
                                    // owner. connection() still checks the role that actually
                                    // results.
                                    deviceAddress = device.deviceAddress; groupOwnerIntent =
                                    WifiP2pConfig.GROUP_OWNER_INTENT_MIN
                                },
                                listener { connection() },
                            )
                        } catch (e: SecurityException) {
                            connecting = false; show("Nearby devices ও Location অনুমতি দিন।")
                        }
                    }
                },
                8,
            )
        }
    }

    /**
     * Turns a formed group into a running service. It is re-entered from listener success,
     * connection broadcasts and its own retries, so the early guards drop the calls that are stale
     * or duplicated.
     */
    private fun connection() {
        if (!foreground || isFinishing || isDestroyed || !permitted()) return
        if (mode.isEmpty() || OfflineTalkService.active || requestingInfo || serviceStarting) return
        // Package access is checked again here, and losing it tears down any pending group.
        if (!PackageAccess.allowed(this)) {
            stopTalk()
            show("এই সুবিধার জন্য সক্রিয় প্যাকেজ প্রয়োজন। প্যাকেজ থাকলে একবার ইন্টারনেট চালু করে অ্যাপ খুলুন।")
            return
        }
        requestingInfo = true
        try {
            manager.requestConnectionInfo(channel) { info ->
                requestingInfo = false
                if (!foreground || isFinishing ||
                    isDestroyed || mode.isEmpty() || OfflineTalkService.active ||
                    serviceStarting
                ) {
                    return@requestConnectionInfo
                }
                try {
                    // Not formed yet means nothing to do. The next connection-changed broadcast
                    // will retry.
                    if (!info.groupFormed) return@requestConnectionInfo
                    // The roles must agree. A host must be the group owner and a joiner must not
                    // be, otherwise the user is asked to pick the host's group.
                    if (info.isGroupOwner != (mode == "host")) {
                        connecting = false
                        show("হোস্টের তৈরি গ্রুপটি নির্বাচন করুন। আগে গ্রুপ থেকে বের হন।")
                        return@requestConnectionInfo
                    }
                    // While the owner's address is blank, this polls every 500 ms. Example: blank
                    // first seen at t=0 records the start, retries run until t=15 s, and the first
                    // blank check after that gives up.
                    val host = info.groupOwnerAddress?.hostAddress
                    if (host.isNullOrBlank()) {
                        if (addressWaitStarted == 0L) {
                            addressWaitStarted = SystemClock.elapsedRealtime()
                        }
                        if (SystemClock.elapsedRealtime() - addressWaitStarted <= 15_000) {
                            // Poll until the group owner's address is reported.
                            show("গ্রুপের ঠিকানা প্রস্তুত হচ্ছে…")
                            handler.postDelayed({ connection() }, 500)
                        } else {
                            connecting = false
                            show("গ্রুপের ঠিকানা পাওয়া যায়নি। গ্রুপ বাতিল করে আবার তৈরি করুন।")
                        }
                        return@requestConnectionInfo
                    }
                    // Without a code the service is not started and no message is set.
                    if (sessionPin.isEmpty()) return@requestConnectionInfo
                    addressWaitStarted = 0L
                    serviceStarting = true
                    // Hands the session to the service: role, owner IP, code, and the trimmed name
                    // cut to 40 characters, with the device model used when it is blank.
                    startForegroundService(
                        Intent(
                            this,
                            OfflineTalkService::class.java,
                        )
                            .putExtra("host", info.isGroupOwner)
                            .putExtra("address", host)
                            .putExtra("pin", sessionPin)
                            .putExtra(
                                "name",
                                name.text.toString().trim().take(40)
                                    .ifEmpty { Build.MODEL },
                            )
                    )
                    connecting = false
                    // Keeps serviceStarting set for 1.5 s, so broadcasts that arrive during
                    // service startup are ignored.
                    handler.postDelayed({ serviceStarting = false }, 1_500)
                } catch (e: Exception) {
                    serviceStarting = false
                    connecting = false
                    CrashDiagnostics.record(
                        this@OfflineTalkActivity,
                        "offline connection callback",
                        e,
                    )
                    show("কথোপকথন চালু হয়নি। অ্যাপ খোলা রেখে মাইক অনুমতি পরীক্ষা করুন।")
                }
            }
        } catch (e: Exception) {
            requestingInfo = false
            connecting = false
            CrashDiagnostics.record(this, "offline connection request", e)
            show("Wi-Fi সংযোগ পাওয়া যায়নি। আবার গ্রুপ তৈরি করুন।")
        }
    }

    /**
     * Leaves or cancels. It clears local state, sends STOP to a running service, and otherwise
     * cancels any pending connect and removes the P2P group so a half-built group does not linger.
     */
    private fun stopTalk() {
        mode = ""; connecting = false; serviceStarting = false; sessionPin = ""; pin.setText(""); if (OfflineTalkService.active) startService(
            Intent(this, OfflineTalkService::class.java).setAction("STOP")
        ); if (permitted() && !OfflineTalkService.active) {
            manager.cancelConnect(channel, listener { })
            manager.removeGroup(channel, listener { })
        }; show("গ্রুপ থেকে বের হয়েছেন।"); peers.removeAllViews()
    }

    /**
     * Writes the message into the service's shared status field, then redraws immediately when the
     * views exist.
     */
    private fun show(message: String) {
        OfflineTalkService.status = message; if (uiReady) renderState()
    }

    private fun toast(message: String) = Toast.makeText(
        this, message,
        Toast.LENGTH_LONG
    ).show()

    /**
     * Listens for P2P state, peer and connection changes while visible. On API 33 and later the
     * receiver is registered as not exported. Then it starts the refresh loop.
     */
    override fun onStart() {
        super.onStart(); foreground = true
        val filter =
            IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            }
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(
            receiver,
            filter,
            Context.RECEIVER_NOT_EXPORTED,
        ) else registerReceiver(receiver, filter)
        registered = true; handler.post(refresh)
        // onStop removed the pending serviceStarting reset, so it is posted again.
        if (serviceStarting) handler.postDelayed({ serviceStarting = false }, 1_500)
    }

    override fun onStop() {
        // Clears requestingInfo so connection() can ask again after the next start. Removing all
        // handler messages stops refresh and any pending address poll.
        foreground = false; requestingInfo = false
        handler.removeCallbacksAndMessages(
            null
        ); if (registered) {
            unregisterReceiver(receiver); registered = false
        }; super.onStop()
    }

    /**
     * Saves the mode, the code and both text drafts. onCreate reads these keys back in preference
     * to prefs and service values.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("mode", mode); outState.putString("pin", sessionPin); outState.putString(
            "draft_name",
            name.text.toString(),
        ); outState.putString("draft_code", pin.text.toString()); super.onSaveInstanceState(outState)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // Any state other than enabled, including a missing extra (read as -1), counts
                    // as Wi-Fi off.
                    enabled = intent.getIntExtra(
                        WifiP2pManager.EXTRA_WIFI_STATE,
                        -1
                    ) == WifiP2pManager.WIFI_P2P_STATE_ENABLED; if (!enabled) show("ফোনের Wi-Fi চালু করুন।")
                }

                // The peer list is refreshed only when the required permissions are held.
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> if (permitted()) try {
                    manager.requestPeers(
                        channel
                    ) { list: WifiP2pDeviceList -> renderPeers(list.deviceList) }
                } catch (e: SecurityException) {
                    show("Nearby devices অনুমতি দিন।")
                }

                // A change in connection state re-runs connection(), and its own guards decide
                // whether anything happens.
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> connection()
            }
        }
    }
}
