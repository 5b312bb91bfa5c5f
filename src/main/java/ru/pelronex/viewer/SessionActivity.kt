package ru.pelronex.viewer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/** Экран сессии: видео с хоста + управление. Касания телефона мапятся на хост:
 *  тап — ЛКМ, долгое удержание и перетяжка — drag, двумя пальцами — скролл/ПКМ. Мышь — виртуальный
 *  курсор, сдвигаем его относительным движением пальца (как тачпад), тап там кликает.
 *  Всё управление — в фоновом потоке, UI не блокируем.
 *  Видео: кадры H.264 или JPEG выводятся на Surface с соотношением сторон дисплея хоста.
 */
class SessionActivity : Activity(), SurfaceHolder.Callback {

    private lateinit var surfaceView: AspectSurfaceView
    private lateinit var hiddenInput: EditText
    /**
     * Zero means no open session; every input path checks it, and it is swapped to zero before
     * closing so whichever of onDestroy and the frame thread sees it non-zero first closes it.
     */
    @Volatile private var handle: Long = 0L
    @Volatile private var running = false
    private var frameThread: Thread? = null
    /**
     * The frame thread's sink, made for the surface there is now, and whether there is one; both
     * guarded by surfaceLock. surfaceDestroyed releases the sink, and frames are dropped until the
     * surface is created again and the next frame makes a new sink.
     */
    private val surfaceLock = Any()
    private var sink: FrameSink? = null
    private var hasSurface = false
    /**
     * Single thread keeps pointer, scroll and key events reaching the host in the order they were
     * produced.
     */
    private val input = Executors.newSingleThreadExecutor()

    // гибрид: виртуальный курсор (координаты дисплея хоста 0..1) + тач-поведение
    private var cursorX = 0.5f
    private var cursorY = 0.5f
    private val sensitivity = 2.2f              // множитель тачпада (палец ушёл дальше → курсор дальше)
    private var dragging = false                // зажата ЛКМ (long-press → drag)
    private var startX = 0f; private var startY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var lastScrollY = 0f
    /**
     * multi stays true until the next ACTION_DOWN, so after a two-finger gesture the remaining
     * finger neither moves the cursor nor left-clicks.
     */
    private var moved = false; private var multi = false; private var twoFingerMoved = false
    private var downTime = 0L
    private var longPress: Runnable? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        // Вьюха КОНТЕНТА в её реальном размере (подстраивается под aspect видео в setAspect).
        surfaceView = AspectSurfaceView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        surfaceView.holder.addCallback(this)
        surfaceView.setOnTouchListener { v, e -> onTouch(v, e); true }

        // Invisible 1x1 field that holds focus so the soft keyboard has somewhere to type; its
        // edits are turned into host input below.
        hiddenInput = EditText(this).apply {
            alpha = 0f; isCursorVisible = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            layoutParams = FrameLayout.LayoutParams(1, 1, Gravity.TOP or Gravity.START)
        }
        hiddenInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            // Only the length change is diffed: growth sends the appended tail, shrink sends one
            // Backspace per lost character, equal-length replacement sends nothing. E.g. "ab"
            // replaced by "abc" at start 0 sends "c".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s ?: return
                when {
                    count > before -> sendTyped(s.subSequence(start + before, start + count).toString())
                    before > count -> repeat(before - count) { tapKey(HID_BACKSPACE) }
                }
            }
        })

        val kbdButton = Button(this).apply {
            text = "⌨"
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.BOTTOM
            ).apply { setMargins(0, 0, 32, 32) }
            setOnClickListener { toggleKeyboard() }
        }

        root.addView(surfaceView); root.addView(hiddenInput); root.addView(kbdButton)
        setContentView(root)
    }

    // ---- видео ----

    override fun surfaceCreated(holder: SurfaceHolder) {
        synchronized(surfaceLock) { hasSurface = true }
        // Guards against a second connect when the surface is created again; running is cleared
        // only in onDestroy.
        if (running) return
        running = true
        val relay = intent.getStringExtra("relay") ?: "relay.remote-desk.example:9010"
        val code = intent.getStringExtra("code") ?: ""
        val idPath = File(filesDir, "device.key").absolutePath

        frameThread = thread {
            // Connect blocks, so it runs off the UI thread; a zero handle means failure.
            val h = Native.sessionConnect(relay, code, idPath)
            if (h == 0L) { uiToastFinish("Не удалось подключиться. Проверьте код и интернет."); return@thread }
            handle = h
            // Non-positive host size falls back to 1280x720 for the aspect and decoder setup.
            val rw = Native.sessionWidth(h).let { if (it > 0) it else 1280 }
            val rh = Native.sessionHeight(h).let { if (it > 0) it else 720 }
            val via = if (Native.sessionDirect(h)) "напрямую" else "через ретранслятор"
            runOnUiThread {
                title = Native.sessionTitle(h)
                surfaceView.setAspect(rw, rh)          // реальное соотношение видео с хоста
                Toast.makeText(this, "Соединение $via", Toast.LENGTH_SHORT).show()
            }

            try {
                while (running) {
                    val frame = Native.sessionPollFrame(h) ?: break   // null = сессия закрыта
                    if (frame.isEmpty()) continue
                    // First byte tags the format (1 JPEG, 2 H.264), the rest is the payload.
                    val fmt = frame[0].toInt()
                    val body = frame.copyOfRange(1, frame.size)
                    synchronized(surfaceLock) {
                        if (!hasSurface) continue
                        // Sink is fixed by the first frame on each surface; later frames go to it
                        // whatever their tag.
                        val current = sink ?: when (fmt) {
                            1 -> JpegSink(holder)
                            2 -> H264Sink(holder.surface, rw, rh)
                            else -> { uiToastFinish("Формат кадра не поддерживается на телефоне."); break }
                        }
                        sink = current
                        current.submit(body)
                    }
                }
            } catch (t: Throwable) {
                uiToastFinish("Сеанс прерван: ${t.message}")
            } finally {
                synchronized(surfaceLock) { sink?.release(); sink = null }
                // закрываем только если onDestroy ещё не закрыл сессию
                closeSession()
                runOnUiThread { finish() }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        synchronized(surfaceLock) { hasSurface = false; sink?.release(); sink = null }
    }

    // ---- управление ----

    private fun onTouch(v: View, e: MotionEvent) {
        val h = handle
        if (h == 0L) return
        val vw = v.width.coerceAtLeast(1); val vh = v.height.coerceAtLeast(1)
        val now = System.currentTimeMillis()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = e.x; startY = e.y; lastX = e.x; lastY = e.y; downTime = now
                moved = false; dragging = false; multi = false; twoFingerMoved = false
                // долгое удержание → ЛКМ-drag: нажали и водим пальцем, отпустили — отпустили
                longPress = Runnable {
                    // Reads handle afresh because this fires 450 ms later and the session may have
                    // closed meanwhile.
                    if (!moved && !multi && handle != 0L) {
                        dragging = true
                        val cx = cursorX; val cy = cursorY
                        // Cursor is copied before queueing since the executor runs after the UI
                        // thread may have moved it on.
                        input.execute { Native.sessionPointerDown(handle, cx, cy) }
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    }
                }.also { v.postDelayed(it, 450) }
            }
            MotionEvent.ACTION_MOVE -> {
                if (e.pointerCount >= 2) {                 // двумя пальцами — скролл
                    val y = avgY(e); val dy = y - lastScrollY
                    if (kotlin.math.abs(dy) > 2f) {
                        twoFingerMoved = true
                        val cx = cursorX; val cy = cursorY
                        // Fingers moving up give negative dy and positive notches: 100 px up = 2
                        // notches. The baseline moves only after a step over 2 px, so slow drift
                        // accumulates instead of being lost.
                        val notches = -dy / 50f
                        input.execute { Native.sessionScroll(h, cx, cy, notches) }
                        lastScrollY = y
                    }
                } else if (!multi) {                       // одним — двигаем курсор дельтой
                    val dx = e.x - lastX; val dy = e.y - lastY
                    lastX = e.x; lastY = e.y
                    // 10 px from the touch-down point marks a move and cancels the pending long
                    // press.
                    if (!moved && (kotlin.math.abs(e.x - startX) > 10f || kotlin.math.abs(e.y - startY) > 10f)) {
                        moved = true; longPress?.let { v.removeCallbacks(it) }   // это перетяжка, не удержание
                    }
                    // Relative, touchpad-like: 100 px across a 1000 px view moves the cursor 0.22
                    // of the host width; clamped to 0..1.
                    cursorX = (cursorX + dx / vw * sensitivity).coerceIn(0f, 1f)
                    cursorY = (cursorY + dy / vh * sensitivity).coerceIn(0f, 1f)
                    val cx = cursorX; val cy = cursorY; val dragNow = dragging
                    input.execute { Native.sessionPointerMove(h, cx, cy, dragNow) }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                multi = true; longPress?.let { v.removeCallbacks(it) }
                // A second finger ends any long-press drag before scrolling starts.
                if (dragging) { val cx = cursorX; val cy = cursorY
                    input.execute { Native.sessionPointerUp(h, cx, cy) }; dragging = false }
                // Baseline is the mean Y of all fingers, so adding a finger produces no scroll
                // jump.
                lastScrollY = avgY(e)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                longPress?.let { v.removeCallbacks(it) }
                // Duration counts from the first finger down, also for two-finger taps.
                val dur = now - downTime
                when {
                    multi -> {
                        // две + быстрый тап (не скролл) = ПКМ
                        if (!twoFingerMoved && dur < 300) {
                            val cx = cursorX; val cy = cursorY
                            input.execute { Native.sessionRightClick(h, cx, cy) }
                        }
                    }
                    dragging -> { val cx = cursorX; val cy = cursorY
                        input.execute { Native.sessionPointerUp(h, cx, cy) }; dragging = false }
                    !moved && dur < 400 -> {               // короткий одиночный тап (не long-press) = ЛКМ
                        // ACTION_CANCEL releases a drag but never clicks.
                        if (e.actionMasked == MotionEvent.ACTION_UP) {
                            val cx = cursorX; val cy = cursorY
                            input.execute { Native.sessionPointerDown(h, cx, cy); Native.sessionPointerUp(h, cx, cy) }
                        }
                    }
                }
            }
        }
    }

    private fun avgY(e: MotionEvent): Float { var s = 0f; for (i in 0 until e.pointerCount) s += e.getY(i); return s / e.pointerCount }

    private fun toggleKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        hiddenInput.requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun sendTyped(text: String) {
        val h = handle
        if (h == 0L) return
        val buf = StringBuilder()
        for (ch in text) {
            // Newlines become Enter taps between text chunks; the single executor keeps their
            // order.
            if (ch == '\n') { flushText(h, buf); tapKey(HID_ENTER) } else buf.append(ch)
        }
        flushText(h, buf)
    }

    private fun flushText(h: Long, buf: StringBuilder) {
        // Buffer is copied to a string before clearing, since the queued task runs later.
        if (buf.isNotEmpty()) { val s = buf.toString(); buf.setLength(0); input.execute { Native.sessionText(h, s) } }
    }

    private fun tapKey(code: Int) { val h = handle; if (h == 0L) return; input.execute { Native.sessionKeyTap(h, code) } }

    private fun uiToastFinish(message: String) = runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show(); finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the frame loop after its current poll; the session is closed here unless the frame
        // thread already did, once the input queued before it has run.
        running = false
        synchronized(this) { closeSession(); input.shutdown() }
    }

    /**
     * Swaps the handle to zero under the activity's lock, so that of onDestroy and the frame thread
     * only the first closes it; the close is queued behind the input already sent.
     */
    private fun closeSession() = synchronized(this) {
        val closing = handle
        handle = 0L
        if (closing != 0L) { input.execute { Native.sessionClose(closing) } }
    }
}
