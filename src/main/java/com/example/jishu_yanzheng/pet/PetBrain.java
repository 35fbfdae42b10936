/*
 * Drives the desktop pet's behaviour as a state machine on the main thread. Events such as clicks,
 * flings, peeks, pause and healing arrive through the public methods and end in transitionTo,
 * which exits the old IState, enters the new one and hands its PetAction to the FrameAnimPlayer or
 * stops it. The player reports each finished animation through PetBrainCallback into
 * onAnimFinished, which either plays the state's next segment or follows the chain Init → SayHello
 * → IdleNormal. While in IdleNormal, a Handler timer docks the pet to the nearest edge after
 * idleTimeoutMs. Interleaved one-shot actions are tracked by oneShotReturnToIdle and
 * configuredOneShot so the next finish returns to idle.
 */
package com.example.jishu_yanzheng.pet;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.jishu_yanzheng.data.ExpressionAnimActions;
import com.example.jishu_yanzheng.utils.PetLogger;

import java.util.Random;

/**
 * 大脑入口：只做调度，不做动作解释
 */
public class PetBrain {

    private final FrameAnimPlayer player;
    private final IPetMover mover;

    // ========== 状态节点 ==========
    private final IState stateInit = new StateInit();          // 启动动画
    private final IState stateSayHello = new StateSayHello();  // 问候动画
    private final IState stateIdleNormal;                      // 静态呼吸（桌面待命）
    private final IState stateInteract = new StateInteract();  // 交互动画
    private final IState stateHappy = new StateHappy();        // 开心动画
    private final IState statePeek = new StatePeek();          // 戳边偷窥
    private final StateEdgeIdle stateEdgeIdle;                 // 吸附边缘

    private IState currentState;
    /**
     * True only while an action taken from the configured source is playing; it decides whether
     * that source later gets completed() on a normal finish or cancel() on an interruption.
     */
    private boolean configuredOneShot;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private long idleTimeoutMs = 60 * 1000;
    /**
     * Set by playOneShotAction so the next animation finish returns to IdleNormal instead of
     * asking the current state for its next segment; every state change clears it.
     */
    private boolean oneShotReturnToIdle = false;

    /**
     * While true, animation finishes are ignored, the idle timer is not rearmed and clicks do
     * nothing, but currentState is kept so resumeBrain can replay it.
     */
    private boolean isPaused = false;

    private final Runnable idleTimeoutTask = this::runIdleAutoDock;
    private final ConfiguredInteractionSource configured;

    /**
     * Timestamp in wall-clock milliseconds of the last click that passed the 400 ms debounce.
     */
    private long lastClickTime = 0;

    /**
     * Without a configured source, hasConfiguredPlayback is false, so clicks use the built-in
     * emotion selection and start may run the intro.
     */
    public PetBrain(FrameAnimPlayer player, IPetMover mover) {
        this(player, mover, null);
    }

    public PetBrain(
            FrameAnimPlayer player,
            IPetMover mover,
            ConfiguredInteractionSource configured) {
        this.player = player;
        this.mover = mover;
        this.configured = configured;

        this.stateIdleNormal = new StateIdleNormal(mover, configured);
        this.stateEdgeIdle = new StateEdgeIdle(mover);

        // One callback object serves both normal completion and playback failure, so a failed play
        // still advances the state machine the same way as a finished one.
        PetBrainCallback callback = new PetBrainCallback(this);
        player.setCallback(callback);
        player.setFailureCallback(callback);
    }

    /**
     * Static bridges let PetBrainCallback reach the private handlers without widening their
     * visibility.
     */
    static void notifyAnimFinished(PetBrain brain) {
        brain.onAnimFinished();
    }

    static boolean cancelConfiguredAndIdle(PetBrain brain) {
        return brain.cancelConfiguredAndIdle();
    }

    private void runIdleAutoDock() {
        forceDockToEdge("idle_auto");
    }

    /**
     * Returns false and changes nothing unless a configured action is playing; otherwise it
     * cancels that action and re-enters idle, which also rearms the idle timer.
     */
    private boolean cancelConfiguredAndIdle() {
        if (!configuredOneShot) {
            return false;
        }
        cancelConfiguredAction();
        transitionTo(stateIdleNormal);
        return true;
    }

    /**
     * Finish handling runs in a fixed order: settle a configured action, honour a pending one-shot
     * return, ask the state for a further segment, then follow the built-in state chain.
     */
    private void onAnimFinished() {
        if (isPaused || currentState == null) {
            return;
        }
        // The flag is cleared before completed() is called, so the transitionTo that follows does
        // not also call cancel() on the same action.
        if (configuredOneShot) {
            configuredOneShot = false;
            configured.completed();
        }
        if (oneShotReturnToIdle) {
            oneShotReturnToIdle = false;
            transitionTo(stateIdleNormal);
            return; // 回 IDLE 状态（会启动空闲定时器）
        }

        // 获取动作，决定状态转换
        PetAction action;
        if (currentState != null) {
            action = currentState.onAnimFinished(PetStatus.get());
        } else {
            action = null;
        }

        // A non-null action keeps the current state; an action with no frames stops the player and
        // leaves the state waiting for the next event.
        if (action != null) {
            // 下一段动画还有，继续播放
            if (action.getImagePaths().length > 0) {
                player.play(action);
            } else {
                player.stop();
            }
            return;
        }

        // 当前动画结束，状态链切换
        if (currentState == stateInit) {
            // INIT 结束 → SayHello
            transitionTo(stateSayHello);

        } else if (currentState == stateSayHello) {
            // SayHello 结束 → 静态呼吸（桌面待命）
            transitionTo(stateIdleNormal);

        } else if (currentState == stateInteract) {
            // Interact 结束了 → 去 Idle（静态）
            transitionTo(stateIdleNormal);

        } else if (currentState == stateHappy) {
            // Happy 结束 → 去 IDLE + 启动定时器
            transitionTo(stateIdleNormal);

        }
    }

    /**
     * 内部统一转状态（避免各处乱切）
     */
    private void transitionTo(IState nextState) {
        // An interrupted configured action is reported as cancelled, and a pending one-shot return
        // is dropped so the old action's finish cannot redirect the new state.
        cancelConfiguredAction();
        oneShotReturnToIdle = false;
        Log.i("AMiRotation",
                "transitionTo -> " + (nextState == null ? "null" : nextState.getClass().getSimpleName()));
        // The old state exits before currentState changes, so onExit always sees its own state
        // still current.
        if (currentState != null) currentState.onExit();
        currentState = nextState;

        // 停掉空闲定时器
        timerHandler.removeCallbacks(idleTimeoutTask);

        // 切到静态待命：重新启动空闲定时器
        if (currentState == stateIdleNormal) {
            // Only IdleNormal arms the auto-dock timer; every other state leaves it removed.
            resetIdleTimer();
        }

        // 进入状态 → 拿到下一段动画
        PetAction action = currentState.onEnter(PetStatus.get());
        Log.i("AMiRotation",
                "  onEnter returned " + (action == null
                        ? "null"
                        : "frames=" + (action.getImagePaths() == null ? 0 : action.getImagePaths().length)
                        + " loop=" + action.isLoop()));
        // An action with no frames is treated like a static state and only stops the player.
        if (action != null && action.getImagePaths().length > 0) {
            player.play(action);
        } else {
            // 静态状态（如 IDLE_NORMAL）：停掉播放器，显示当前帧
            player.stop();
        }
    }
    // ========== 对外统一事件入口 ==========

    /** 点击事件入口 */
    public void onEventClick() {
        PetLogger.debug("🧠 [大脑状态]", "click_entry state=" + (currentState == null ? "null" : currentState.getClass().getSimpleName())
                + " canInteract=" + (currentState != null && currentState.canInteract())
                + " custom=" + ActionRepository.isCurrentPetCustomLocal()
                + " canHappy=" + ActionRepository.canCurrentPetPlayAction(301));
        // 防抖：如果距离上次点击不到 400 毫秒，直接拦截
        long now = System.currentTimeMillis();
        // Example: clicks at 1000 ms and 1300 ms differ by 300, so the second is dropped;
        // lastClickTime stays at 1000, so a third click at 1450 passes.
        if (now - lastClickTime < 400) {
            PetLogger.debug("🧠 [大脑状态]", "点击太快，触发防抖过滤！");
            return;
        }
        lastClickTime = now;

        // The timer is reset before the guards, so even a refused click postpones the idle
        // auto-dock.
        resetIdleTimer(); // 点击算交互
        if (currentState == null || !currentState.canInteract() || isPaused) return;
        // With a configured source, only IdleNormal or SayHello with no one-shot pending takes the
        // next configured action; if it is null or has no frames the click does nothing.
        if (hasConfiguredPlayback()) {
            if (!oneShotReturnToIdle
                    && (currentState == stateIdleNormal || currentState == stateSayHello)) {
                PetAction nextAction = configured.next();
                if (nextAction != null && nextAction.getImagePaths().length > 0) {
                    PetLogger.debug("🧠 [大脑状态]",
                            "configured_interaction first_frame=" + nextAction.getImagePaths()[0]);
                    playOneShotAction(nextAction);
                    // Set after playOneShotAction because that call cancels any configured action
                    // and would clear the flag.
                    configuredOneShot = true;
                    return;
                }
            }
        } else {
            // A custom local pet with none of actions 101, 301 or 307, no user custom action and
            // no expression animation ready ignores the click.
            if (ActionRepository.isCurrentPetCustomLocal()
                    && !ActionRepository.canCurrentPetPlayAction(101)
                    && !ActionRepository.canCurrentPetPlayAction(301)
                    && !ActionRepository.canCurrentPetPlayAction(307)
                    && !ActionRepository.canCurrentPetPlayUserCustomAction()
                    && !ExpressionAnimActions.hasReady()) {
                return;
            }
            // During SayHello a click switches to Happy; from IdleNormal it plays a chosen
            // one-shot that later returns to idle; other states ignore it.
            if (currentState == stateSayHello) {
                transitionTo(stateHappy);
            } else if (currentState == stateIdleNormal) {
                playOneShotAction(selectClickEmotionAction());
            }
        }
    }

    private static final int CLICK_ACTION_NONE = 0;
    private static final int CLICK_ACTION_HAPPY = 1;
    private static final int CLICK_ACTION_SAD = 2;
    private static final int CLICK_ACTION_CUSTOM = 3;
    private static final int CLICK_ACTION_HELLO = 4;

    private final Random clickEmotionRandom = new Random();
    private int lastClickActionType = CLICK_ACTION_NONE;
    private boolean expressionAnimToggle = true; // true = try ExpressionAnim, false = fall through to normal
    private int sameClickActionRepeatCount = 0;

    /** 点击先挑一个实际能播放的动画，再在这些候选动画里随机抽一个。 */
    private PetAction selectClickEmotionAction() {
        // Built-in pets always get action 301 and never touch the toggle or repeat tracking below.
        if (!ActionRepository.isCurrentPetCustomLocal()) {
            return ActionRepository.get(301);
        }

        // First try ExpressionAnim, alternating with the normal candidates
        if (expressionAnimToggle) {
            com.example.jishu_yanzheng.pet.PetAction expressionAnim = com.example.jishu_yanzheng.data.ExpressionAnimActions.next();
            if (expressionAnim != null && expressionAnim.getImagePaths().length > 0) {
                expressionAnimToggle = false;
                rememberClickActionType(CLICK_ACTION_CUSTOM);
                return expressionAnim;
            }
        }

        // Alternate: normal click emotions
        expressionAnimToggle = true;

        boolean canHappy = ActionRepository.canCurrentPetPlayAction(101);
        boolean canSad = ActionRepository.canCurrentPetPlayAction(301);
        boolean canYawn = ActionRepository.canCurrentPetPlayAction(307);
        boolean canCustom = ActionRepository.canCurrentPetPlayUserCustomAction();
        // Each playable action among 101, 301, 307 and the user custom action counts as one
        // candidate in that fixed order.
        int candidateCount = (canHappy ? 1 : 0)
                + (canSad ? 1 : 0)
                + (canYawn ? 1 : 0)
                + (canCustom ? 1 : 0);
        if (candidateCount <= 0) {
            rememberClickActionType(CLICK_ACTION_HELLO);
            return fallbackClickAction();
        }

        // After the same type was chosen twice in a row, and if another candidate exists, the
        // candidate matching the last type is removed from the draw.
        boolean avoidRepeat = sameClickActionRepeatCount >= 2 && candidateCount > 1;
        int effectiveCount = candidateCount;
        if (avoidRepeat) {
            if (lastClickActionType == CLICK_ACTION_HELLO && canHappy) effectiveCount--;
            if (lastClickActionType == CLICK_ACTION_HAPPY && canSad) effectiveCount--;
            if (lastClickActionType == CLICK_ACTION_SAD && canYawn) effectiveCount--;
            if (lastClickActionType == CLICK_ACTION_CUSTOM && canCustom) effectiveCount--;
        }
        // Kept as a guard so the random draw below always gets a positive bound.
        if (effectiveCount <= 0) {
            effectiveCount = candidateCount;
        }

        // The draw walks the candidates in order and skips the excluded one. Example: 101, 301 and
        // 307 playable, last type HELLO repeated twice; effectiveCount is 2, draw 0 returns 301
        // and draw 1 returns 307.
        int selected = clickEmotionRandom.nextInt(effectiveCount);
        if (canHappy && (!avoidRepeat || lastClickActionType != CLICK_ACTION_HELLO)) {
            if (selected == 0) {
                rememberClickActionType(CLICK_ACTION_HELLO);
                return ActionRepository.get(101);
            }
            selected--;
        }
        if (canSad && (!avoidRepeat || lastClickActionType != CLICK_ACTION_HAPPY)) {
            if (selected == 0) {
                rememberClickActionType(CLICK_ACTION_HAPPY);
                return ActionRepository.get(301);
            }
            selected--;
        }
        if (canYawn && (!avoidRepeat || lastClickActionType != CLICK_ACTION_SAD)) {
            if (selected == 0) {
                rememberClickActionType(CLICK_ACTION_SAD);
                return ActionRepository.get(307);
            }
            selected--;
        }
        // As the last candidate it is returned without checking the index, since any remaining
        // draw can only point at it.
        if (canCustom && (!avoidRepeat || lastClickActionType != CLICK_ACTION_CUSTOM)) {
            rememberClickActionType(CLICK_ACTION_CUSTOM);
            return ActionRepository.getUserCustomAction();
        }
        // Reached when no ordered candidate matched; the fallback picks the first playable action.
        rememberClickActionType(CLICK_ACTION_HELLO);
        return fallbackClickAction();
    }

    /**
     * Counts consecutive picks of one type; a different type restarts the count at 1, so
     * avoidRepeat needs two identical picks in a row.
     */
    private void rememberClickActionType(int actionType) {
        if (lastClickActionType == actionType) {
            sameClickActionRepeatCount++;
        } else {
            lastClickActionType = actionType;
            sameClickActionRepeatCount = 1;
        }
    }

    /**
     * Tries 101, 301 and 307 in that order and otherwise returns action 200 without checking it.
     */
    private PetAction fallbackClickAction() {
        if (ActionRepository.canCurrentPetPlayAction(101)) {
            return ActionRepository.get(101);
        }
        if (ActionRepository.canCurrentPetPlayAction(301)) {
            return ActionRepository.get(301);
        }
        if (ActionRepository.canCurrentPetPlayAction(307)) {
            return ActionRepository.get(307);
        }
        return ActionRepository.get(200);
    }

    /** 处理“快速甩边 -> 边缘陪伴态”。 */
    public void onEventFlingToEdge(boolean toLeft) {
        onEventFlingToEdge(toLeft, "user_fling");
    }

    /**
     * Coordinated docking uses the same path as fling docking to keep motion and state consistent.
     */
    public void onEventFlingToEdge(boolean toLeft, String reason) {
        // Counts as interaction; a fling while already docked or peeking changes nothing else.
        resetIdleTimer(); // 拖动算交互
        // 如果已经在黏边或偷窥，就什么都不发生
        if (currentState == stateEdgeIdle || currentState == statePeek) {
            return;
        }

        // 停靠到边缘
        forceDockToEdge(toLeft, true, reason);
    }

    /**
     * Removes any pending auto-dock and rearms it only when running in IdleNormal, so calling it
     * in any other state just cancels the timer.
     */
    public void resetIdleTimer() {
        timerHandler.removeCallbacks(idleTimeoutTask);
        if (!isPaused && currentState == stateIdleNormal) {
            timerHandler.postDelayed(idleTimeoutTask, idleTimeoutMs);
        }
    }

    /**
     * The new timeout applies at once: a pending timer is replaced with one of the new length.
     */
    public void setIdleTimeout(long ms) {
        idleTimeoutMs = ms;
        resetIdleTimer();
    }

    /**
     * Auto-dock picks the nearer side: with screen width 1080 and x 300, 300 < 540 docks left. The
     * move is not smooth.
     */
    private void forceDockToEdge(String reason) {
        forceDockToEdge(mover.getX() < mover.getScreenWidth() / 2, false, reason);
    }

    /**
     * The mover is moved and the side is stored before the transition, so EdgeIdle is entered with
     * its side already set.
     */
    private void forceDockToEdge(boolean toLeft, boolean smooth, String reason) {
        mover.dockToEdge(toLeft, smooth, reason);
        stateEdgeIdle.setSide(toLeft);
        transitionTo(stateEdgeIdle);
    }

    /**
     * Stops the player and restores the position before re-entering idle; the extra resetIdleTimer
     * repeats what transitionTo already armed.
     */
    public void awakeFromEdge() {
        // 停止播放动画
        player.stop();

        // 复位（站回桌面）
        mover.restorePosition();

        // 进入基础静止状态
        transitionTo(stateIdleNormal);

        // 重启空闲计时
        resetIdleTimer();
    }

    public boolean isDoingIntro() {
        // 如果当前是初始状态或打招呼状态，就返回 true
        return currentState == stateInit || currentState == stateSayHello;
    }
    /**
     * The horizontal flip is applied before entering Peek, so the peek animation starts with the
     * right facing.
     */
    public void triggerPeek(boolean toLeft) {
        if (currentState == statePeek) return; // 正在偷看就别再触发了

        // 1. 翻身立正！确保偷窥时肚皮也是朝向屏幕的！
        mover.setScaleX(toLeft ? 1.0f : -1.0f);

        // 2. 切到偷窥状态
        transitionTo(statePeek);
    }

    /**
     * Does nothing unless peeking; it resets side and facing and then re-enters EdgeIdle, which
     * plays action 500 again.
     */
    public void cancelPeekAndResumeEdge(boolean toLeft) {
        if (currentState != statePeek) return;

        // 1. 切回边缘静止态
        stateEdgeIdle.setSide(toLeft);
        mover.setScaleX(toLeft ? 1.0f : -1.0f);
        transitionTo(stateEdgeIdle);
    }

    /** 停止大脑：停掉播放和定时器，并退出当前状态。 */
    public void stop() {
        cancelConfiguredAction();
        oneShotReturnToIdle = false;
        player.stop();
        timerHandler.removeCallbacks(idleTimeoutTask);
        if (currentState != null) {
            currentState.onExit();
        }
        currentState = null;
    }

    /**
     * Keeps currentState and does not call onExit; isPaused alone silences finishes and clicks
     * until stopHealing.
     */
    public void startHealing() {
        // 进入静音防打扰的治愈模式，彻底暂停逻辑
        cancelConfiguredAction();
        isPaused = true;
        timerHandler.removeCallbacks(idleTimeoutTask);
        player.stop();
        PetLogger.debug("🧠 [大脑状态]", "🧠 进入治愈态 (长按)");
    }

    /**
     * Clears the pause before transitionTo so the idle timer that transitionTo arms is actually
     * posted.
     */
    public void stopHealing() {
        // 释放治愈，直接洗干净状态，无缝接入静态待机
        isPaused = false;

        // 我们让桌宠无缝回到常规桌面待命（IDLE状态），而不是进入 Init 状态
        transitionTo(stateIdleNormal);

        PetLogger.debug("🧠 [大脑状态]", "🧠 退出治愈态，回到静态呼吸");
    }

    /**
     * The intro plays only when not skipped, with no active configured source and for a non-custom
     * pet; otherwise it starts straight in idle.
     */
    public void start(boolean skipIntro) {
        Log.i("AMiRotation", "PetBrain.start skipIntro=" + skipIntro + " idleOnly=" + shouldStartWithIdleOnly());
        if (skipIntro || hasConfiguredPlayback() || shouldStartWithIdleOnly()) {
            transitionTo(stateIdleNormal);
        } else {
            transitionTo(stateInit); // 正常从启动动画开始
        }
    }

    /** 暂停大脑（隐身/掉线时用） */
    public void pauseBrain() {
        cancelConfiguredAction();
        oneShotReturnToIdle = false;
        isPaused = true;
        timerHandler.removeCallbacks(idleTimeoutTask);
        player.stop();
        // 如果原本正在初始化或打招呼，直接把它切成静态待命
        if (this.isDoingIntro()) {
            this.currentState = stateIdleNormal;
        }
        PetLogger.debug("🧠 [大脑状态]", "🧠 大脑已挂起（隐身）");
    }

    /** 恢复大脑（显形 / 上线时） */
    public void resumeBrain() {
        isPaused = false;
        if (currentState == stateIdleNormal) {
            resetIdleTimer();
        }

        if (currentState != null) {
            PetAction action = currentState.onEnter(PetStatus.get());
            if (action != null && action.getImagePaths().length > 0) {
                player.play(action);
            } else {
                player.stop();
            }
        } else {
            transitionTo(stateIdleNormal);
        }
    }

    /** 剧情底层提供的“播一个动作”接口 */
    public void playOneShotAction(PetAction action) {
        cancelConfiguredAction();
        // 外置的强制剧情触发，自然也把定时器清一下防误伤
        resetIdleTimer();

        oneShotReturnToIdle = true;

        // 直接交给播放器播放
        player.play(action);
    }

    /**
     * The action is looked up by id and played like any other one-shot.
     */
    public void playOneShotAction(int actionId) {
        PetAction a = ActionRepository.get(actionId);
        playOneShotAction(a);
    }

    /** Re-enters idle so that the configured playback takes effect. */
    public void refreshConfiguredPlayback() {
        if (oneShotReturnToIdle || isPaused) {
            return;
        }
        if (currentState != stateIdleNormal
                && currentState != stateSayHello
                && currentState != stateInit) {
            return;
        }
        oneShotReturnToIdle = false;
        transitionTo(stateIdleNormal);
    }

    /**
     * Does nothing unless a configured action is playing, so it is safe to call on every
     * transition and pause.
     */
    private void cancelConfiguredAction() {
        if (!configuredOneShot) {
            return;
        }
        configuredOneShot = false;
        oneShotReturnToIdle = false;
        configured.cancel();
    }

    /**
     * Both a source and its active() result are needed; a brain built without a source never uses
     * configured playback.
     */
    private boolean hasConfiguredPlayback() {
        return configured != null && configured.active();
    }

    /**
     * Custom local pets skip the Init and SayHello intro.
     */
    private boolean shouldStartWithIdleOnly() {
        return ActionRepository.isCurrentPetCustomLocal();
    }

}
