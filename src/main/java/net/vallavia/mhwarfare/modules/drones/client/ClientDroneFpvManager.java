/*
 * Runs the client side of a remote first-person drone view. Each start method records the player's
 * position and f_92062_, sets up the one shared FpvCameraController for its Platform, and usually
 * asks the server for the view with SetDroneViewC2SPacket. The onRemoteSession callbacks and
 * onServerRestoreReady move the session through waiting, live and restoring states kept in static
 * fields. onClientTick freezes the player, ends the view when the matching control screen closes,
 * reads the drone UUID from that screen's menu, and retries or times out the connection. Viewport
 * event handlers replace camera angles and field of view while RemoteViewClientEngine is ready.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaSensorMode;
import net.vallavia.mhwarfare.modules.drones.camera.DroneVideoSensorState;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvCameraController;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvCameraMode;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvSensorEffectManager;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvSensorMode;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.screen.AlexaSpatiumControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.BabaYagaControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.HornetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.LancetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.MavicControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.Molniya1ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.P1SunControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.UJ25ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsControlScreen;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1FlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicCameraModule;
import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.HornetControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.LancetControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.MavicControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.UJ25ControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Data;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.DroneVideoSensorModeC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.SetDroneViewC2SPacket;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaHeldVideoController;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaVideoFrame;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.screen.ChuykaDetectorScreen;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientDroneFpvManager {
    /**
     * 600 ticks is about 30 seconds at the usual 20 ticks per second, counted from the start call.
     * Rejections never reset waitingTicks, so every retry shares this one window.
     */
    private static final int CONNECTION_TIMEOUT_TICKS = 600;
    /**
     * After a retryable rejection the new request goes out on the 11th client tick: 10 ticks count
     * retryDelayTicks down to 0, and the next tick sends the packet.
     */
    private static final int CONNECTION_RETRY_DELAY_TICKS = 10;
    /**
     * Mod id checked through ModList before the low-priority angle handler applies the drone
     * angles a second time.
     */
    private static final String JUST_ENOUGH_GUNS_MOD_ID = "jeg";
    /**
     * Gimbal limits used only by the SYCH_1 start: a yaw offset up to 100 and a pitch offset from
     * -70 to 67.5, passed to configureGimbalLimits in that order.
     */
    private static final float SYCH_CAMERA_MAXIMUM_YAW_OFFSET = 100.0F;
    private static final float SYCH_CAMERA_MINIMUM_PITCH_OFFSET = -70.0F;
    private static final float SYCH_CAMERA_MAXIMUM_PITCH_OFFSET = 67.5F;
    /**
     * One controller serves every platform. Each start calls startSession and stop,
     * onRemoteSessionEnded and forceFinishRestore call endSession, so only one drone view can be
     * live at a time.
     */
    private static final FpvCameraController CAMERA = new FpvCameraController();

    /**
     * True from a successful start until stop, onRemoteSessionEnded or forceFinishRestore; most
     * getters and event handlers return early or false while it is false.
     */
    private static boolean active;
    /**
     * Set by every start and cleared by onRemoteSessionReady; while it is set, onClientTick counts
     * toward the timeout and sends scheduled retries.
     */
    private static boolean waitingForRemoteWorld;
    /**
     * Set by stop and onRemoteSessionEnded while the server hands the player back; the player
     * stays frozen until onServerRestoreReady or a lost world calls forceFinishRestore.
     */
    private static boolean restoringPlayerView;
    /**
     * Tells the next forceFinishRestore to leave the remote level parked as standby instead of
     * closing it; stop and onRemoteSessionEnded set it, and forceFinishRestore clears it.
     */
    private static boolean preserveRemoteStandbyOnRestore;
    private static UUID activeDroneUUID;
    private static boolean previousHideGui;
    private static int waitingTicks;
    private static int retryDelayTicks;
    private static boolean retryScheduled;
    /**
     * Last reason passed to onRemoteSessionRejected, shown by getConnectionStatusMessage and by
     * the timeout message; null means no rejection yet in this session.
     */
    private static RemoteViewRejectReason lastRejectReason;
    /**
     * Coordinates captured at start. freezeLocalPlayer pulls the player back to them each tick and
     * forceFinishRestore sets them one last time, but only while playerPositionLocked is true.
     */
    private static double lockedPlayerX;
    private static double lockedPlayerY;
    private static double lockedPlayerZ;
    private static boolean playerPositionLocked;
    /**
     * Airframe pitch and roll from updateTelemetry; getVisualRollDegrees hands out the roll, and
     * forceFinishRestore zeroes both.
     */
    private static float visualPitchDegrees;
    private static float visualRollDegrees;
    private static Sych1FlightMode flightMode = Sych1FlightMode.STABILIZED;
    private static FpvSensorMode sensorMode = FpvSensorMode.DAY;
    private static Platform activePlatform = Platform.SYCH_1;
    private static WildHornetsCameraModule wildHornetsCameraModule = WildHornetsCameraModule.DAY;
    private static boolean wildHornetsNightVisionUpgrade;
    private static boolean molniyaNightVisionUpgrade;
    private static MavicCameraModule mavicCameraModule = MavicCameraModule.MULTISENSOR;
    /**
     * Field of view for platforms that render straight from the airframe with zoom capped at 1.0;
     * onComputeFov returns it as is for them.
     */
    private static double fixedCameraFieldOfView = 96.0D;
    /**
     * Set only by a BABA_YAGA start that found no saved camera state, so the first aim reset waits
     * for onRemoteSessionReady, when the airframe getters stop returning 0.
     */
    private static boolean initializeBabaCameraOnRemoteReady;

    private static final int MAX_STORED_CAMERA_STATES = 128;
    /**
     * Saved camera state per drone UUID. The LinkedHashMap runs in access order, so both get and
     * put count as use; when a put of a new UUID makes the size 129, removeEldestEntry drops the
     * entry used least recently.
     */
    private static final Map<UUID, FpvCameraController.SessionState> CAMERA_STATE_BY_DRONE =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, FpvCameraController.SessionState> eldest) {
                    return size() > MAX_STORED_CAMERA_STATES;
                }
            };

    private ClientDroneFpvManager() {
    }

    /**
     * Starts a SYCH_1 view. It returns false with no change when f_91073_, f_91074_ or m_91403_ is
     * null or the UUID is null. The other start methods follow the same steps with their own
     * camera setup.
     */
    public static boolean start(UUID droneUUID, @Nullable Sych1Entity initialDrone) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.m_91403_() == null || droneUUID == null) {
            return false;
        }

        // An earlier view is fully unwound first. forceFinishRestore puts back the saved f_92062_
        // and player position, so the values captured next are the real ones and not the
        // hidden-GUI state set by the previous start.
        if (active || restoringPlayerView) {
            forceFinishRestore();
        }

        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.SYCH_1;
        initializeBabaCameraOnRemoteReady = false;
        CAMERA.startSession();
        CAMERA.configureGimbalLimits(
                SYCH_CAMERA_MAXIMUM_YAW_OFFSET,
                SYCH_CAMERA_MINIMUM_PITCH_OFFSET,
                SYCH_CAMERA_MAXIMUM_PITCH_OFFSET);
        sensorMode = FpvSensorMode.DAY;
        FpvSensorEffectManager.beginSession();

        // With no entity the optics stay as startSession left them until onClientTick passes the
        // menu's field of view and zoom through updateTelemetry.
        if (initialDrone != null) {
            DroneLoadoutSpecification specification =
                    DroneLoadoutSpecification.resolveSych1(initialDrone.getFrameStack());
            CAMERA.configureOptics(
                    specification.cameraFieldOfViewDegrees(),
                    specification.maximumOpticalZoom());
        }
        // A state saved for this UUID by an earlier session is applied after the limits and optics
        // are set; when none exists, restoreCameraState changes nothing.
        restoreCameraState(droneUUID);

        // Connection bookkeeping starts clean so a pending retry or reject reason from the last
        // session cannot carry into this one.
        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        // f_92062_ is forced to true for the view; stop and forceFinishRestore write
        // previousHideGui back.
        minecraft.f_91066_.f_92062_ = true;

        // The view is only requested here. active stays true while waiting, and
        // onRemoteSessionReady or onRemoteSessionRejected reports the answer.
        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    /**
     * A null drone returns false through the short-circuit; otherwise the entity also gives its
     * frame loadout for the optics.
     */
    public static boolean start(Sych1Entity drone) {
        return drone != null && start(drone.m_20148_(), drone);
    }

    public static boolean startWildHornets(
            UUID droneUUID,
            @Nullable WildHornetsEntity initialDrone,
            WildHornetsCameraModule cameraModule,
            boolean nightVisionUpgrade) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.WILD_HORNETS;
        initializeBabaCameraOnRemoteReady = false;
        // A null module becomes DAY, and the sensor starts on the module's first allowed mode, for
        // example THERMAL for a THERMAL module.
        wildHornetsCameraModule = cameraModule == null ? WildHornetsCameraModule.DAY : cameraModule;
        wildHornetsNightVisionUpgrade = nightVisionUpgrade;
        sensorMode = firstAllowedSensor(wildHornetsCameraModule, wildHornetsNightVisionUpgrade);
        // Fixed 96-degree view with a zoom cap of 1.0, so this platform has no optical zoom.
        fixedCameraFieldOfView = 96.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        // Only the WILD_HORNETS and MOLNIYA_1 starts publish here, and publishVideoSensorMode
        // ignores every other platform anyway.
        publishVideoSensorMode();
        return true;
    }

    /**
     * Reads the night-vision upgrade from the entity's frame stack through WildHornetsLoadout;
     * with no entity the upgrade counts as absent.
     */
    public static boolean startWildHornets(
            UUID droneUUID,
            @Nullable WildHornetsEntity initialDrone,
            WildHornetsCameraModule cameraModule) {
        return startWildHornets(
                droneUUID,
                initialDrone,
                cameraModule,
                initialDrone != null && WildHornetsLoadout.hasNightVisionUpgrade(initialDrone.getFrameStack()));
    }

    public static boolean startWildHornets(
            WildHornetsEntity drone,
            WildHornetsCameraModule cameraModule,
            boolean nightVisionUpgrade) {
        return drone != null && startWildHornets(drone.m_20148_(), drone, cameraModule, nightVisionUpgrade);
    }

    public static boolean startWildHornets(WildHornetsEntity drone, WildHornetsCameraModule cameraModule) {
        return drone != null && startWildHornets(drone.m_20148_(), drone, cameraModule);
    }

    public static boolean startMavic(
            UUID droneUUID,
            @Nullable MavicEntity initialDrone,
            MavicCameraModule cameraModule,
            double maximumZoom) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.MAVIC;
        initializeBabaCameraOnRemoteReady = false;
        // A null module becomes DAY here, while forceFinishRestore resets the field to
        // MULTISENSOR.
        mavicCameraModule = cameraModule == null ? MavicCameraModule.DAY : cameraModule;
        sensorMode = firstAllowedSensor(mavicCameraModule);
        CAMERA.startSession();
        // Yaw limit 100 and pitch range -55 to 105 with an 82-degree base view; Math.max keeps the
        // zoom cap at least 1, so a requested 0.5 becomes 1.0.
        CAMERA.configureGimbalLimits(100.0F, -55.0F, 105.0F);
        CAMERA.configureOptics(82.0D, Math.max(1.0D, maximumZoom));
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    public static boolean startMavic(
            MavicEntity drone,
            MavicCameraModule cameraModule,
            double maximumZoom) {
        return drone != null && startMavic(drone.m_20148_(), drone, cameraModule, maximumZoom);
    }

    public static boolean startBabaYaga(
            UUID droneUUID,
            @Nullable BabaYagaEntity initialDrone,
            double maximumZoom) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.BABA_YAGA;
        sensorMode = FpvSensorMode.DAY;
        CAMERA.startSession();
        // Yaw limit 110, pitch range -70 to 88.5 and a 72-degree base view, with the same Math.max
        // floor on zoom.
        CAMERA.configureGimbalLimits(110.0F, -70.0F, 88.5F);
        CAMERA.configureOptics(72.0D, Math.max(1.0D, maximumZoom));
        // With a saved state the camera resumes it. Without one it starts STABILIZED and the aim
        // reset is put off, because getAirframeYaw and getAirframePitch return 0 until
        // RemoteViewClientEngine is ready.
        boolean restoredCameraState = restoreCameraState(droneUUID);
        initializeBabaCameraOnRemoteReady = !restoredCameraState;
        if (!restoredCameraState) CAMERA.setInitialMode(FpvCameraMode.STABILIZED);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    public static boolean startBabaYaga(BabaYagaEntity drone, double maximumZoom) {
        return drone != null && startBabaYaga(drone.m_20148_(), drone, maximumZoom);
    }

    public static boolean startP1Sun(UUID droneUUID, @Nullable P1SunEntity initialDrone) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.P1_SUN;
        initializeBabaCameraOnRemoteReady = false;
        sensorMode = FpvSensorMode.DAY;
        fixedCameraFieldOfView = 96.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    public static boolean startP1Sun(P1SunEntity drone) {
        return drone != null && startP1Sun(drone.m_20148_(), drone);
    }

    public static boolean startMolniya1(
            UUID droneUUID,
            @Nullable Molniya1Entity initialDrone,
            boolean nightVisionUpgrade) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.MOLNIYA_1;
        initializeBabaCameraOnRemoteReady = false;
        // The sensor always begins on DAY here; the upgrade flag later decides in toggleSensorMode
        // and onClientTick whether NIGHT_VISION may be picked.
        molniyaNightVisionUpgrade = nightVisionUpgrade;
        sensorMode = FpvSensorMode.DAY;
        fixedCameraFieldOfView = 96.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        publishVideoSensorMode();
        return true;
    }

    /**
     * Takes the upgrade from the entity's frame stack through Molniya1Data; a null entity means no
     * upgrade.
     */
    public static boolean startMolniya1(UUID droneUUID, @Nullable Molniya1Entity initialDrone) {
        return startMolniya1(
                droneUUID,
                initialDrone,
                initialDrone != null && Molniya1Data.hasNightVisionUpgrade(initialDrone.getFrameStack()));
    }

    public static boolean startMolniya1(Molniya1Entity drone, boolean nightVisionUpgrade) {
        return drone != null && startMolniya1(drone.m_20148_(), drone, nightVisionUpgrade);
    }

    public static boolean startMolniya1(Molniya1Entity drone) {
        return drone != null && startMolniya1(drone.m_20148_(), drone);
    }

    public static boolean startHornet(UUID droneUUID, @Nullable HornetEntity initialDrone) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.HORNET;
        initializeBabaCameraOnRemoteReady = false;
        sensorMode = FpvSensorMode.DAY;
        // The fixed platforms differ here only in field of view: 78 for HORNET and ALEXA_SPATIUM,
        // 72 for LANCET, 74 for UJ_25 and 96 for the others.
        fixedCameraFieldOfView = 78.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    public static boolean startLancet(UUID droneUUID, @Nullable LancetEntity initialDrone) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.LANCET;
        initializeBabaCameraOnRemoteReady = false;
        sensorMode = FpvSensorMode.DAY;
        fixedCameraFieldOfView = 72.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    public static boolean startUJ25(UUID droneUUID, @Nullable UJ25Entity initialDrone) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.UJ_25;
        initializeBabaCameraOnRemoteReady = false;
        sensorMode = FpvSensorMode.DAY;
        fixedCameraFieldOfView = 74.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    public static boolean startAlexaSpatium(
            UUID droneUUID,
            @Nullable AlexaSpatiumEntity initialDrone) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || droneUUID == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        lockedPlayerX = minecraft.f_91074_.m_20185_();
        lockedPlayerY = minecraft.f_91074_.m_20186_();
        lockedPlayerZ = minecraft.f_91074_.m_20189_();
        playerPositionLocked = true;
        activeDroneUUID = droneUUID;
        activePlatform = Platform.ALEXA_SPATIUM;
        initializeBabaCameraOnRemoteReady = false;
        sensorMode = FpvSensorMode.DAY;
        fixedCameraFieldOfView = 78.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        restoreCameraState(droneUUID);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        minecraft.f_91066_.f_92062_ = true;

        ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, true));
        return true;
    }

    /**
     * Starts watching an intercepted source as CHUYKA. Unlike the drone starts, it sends no view
     * request, restores no saved camera state and captures no coordinates, so freezeLocalPlayer
     * and forceFinishRestore leave the player alone.
     */
    public static boolean startChuykaIntercept(UUID sourceId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.m_91403_() == null || sourceId == null) return false;

        if (active || restoringPlayerView) forceFinishRestore();
        previousHideGui = minecraft.f_91066_.f_92062_;
        // При перехвате Чуйки позиция игрока не фиксируется и GUI не скрывается.
        playerPositionLocked = false;
        activeDroneUUID = sourceId;
        activePlatform = Platform.CHUYKA;
        initializeBabaCameraOnRemoteReady = false;
        sensorMode = FpvSensorMode.DAY;
        fixedCameraFieldOfView = 96.0D;
        CAMERA.startSession();
        CAMERA.configureOptics(fixedCameraFieldOfView, 1.0D);
        FpvSensorEffectManager.beginSession();

        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        waitingForRemoteWorld = true;
        restoringPlayerView = false;
        active = true;
        // f_92062_ is set to false whatever it was before, and previousHideGui still brings the
        // old value back on exit.
        minecraft.f_91066_.f_92062_ = false;
        return true;
    }

    /**
     * Ends a live view at the client's request and does nothing if none is active. It leaves
     * restoringPlayerView set, so the player stays frozen until the server answers through
     * onServerRestoreReady.
     */
    public static void stop() {
        if (!active) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        UUID droneUUID = activeDroneUUID;
        // The camera is saved before active is cleared, because storeActiveCameraState does
        // nothing once active is false.
        storeActiveCameraState();
        if (droneUUID != null && minecraft.f_91074_ != null && minecraft.m_91403_() != null) {
            // Tells the server to drop the view only while f_91074_ and m_91403_ both still exist.
            ModNetworking.sendToServer(new SetDroneViewC2SPacket(droneUUID, false));
        }

        // Закрываем лишь текущее мировое соединение, а живой ClientLevel оставляем как тихий standby.
        RemoteViewClientEngine.parkReusableStandby();
        // Lets the coming forceFinishRestore keep the standby just parked above rather than close
        // it.
        preserveRemoteStandbyOnRestore = true;
        CAMERA.endSession();
        FpvSensorEffectManager.clear();
        sensorMode = FpvSensorMode.DAY;
        initializeBabaCameraOnRemoteReady = false;
        active = false;
        waitingForRemoteWorld = false;
        restoringPlayerView = true;
        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        // The GUI setting comes back at once, even though the player stays frozen while restoring.
        minecraft.f_91066_.f_92062_ = previousHideGui;
    }

    /**
     * Accepts only the ready signal for the drone this session belongs to; a signal for any other
     * UUID, or one with no active view, closes the remote engine outright.
     */
    public static void onRemoteSessionReady(UUID droneUUID) {
        if (!active || activeDroneUUID == null || !activeDroneUUID.equals(droneUUID)) {
            RemoteViewClientEngine.forceClose();
            return;
        }

        waitingForRemoteWorld = false;
        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        // The deferred BABA_YAGA aim reset runs once, now that the airframe getters read real
        // angles.
        if (initializeBabaCameraOnRemoteReady && activePlatform == Platform.BABA_YAGA) {
            CAMERA.resetCamera(getAirframeYaw(1.0F), getAirframePitch(1.0F));
            initializeBabaCameraOnRemoteReady = false;
        }
    }

    /**
     * Ignored unless a view for this same UUID is still waiting for its world. A null reason is
     * treated as INVALID_REQUEST.
     */
    public static void onRemoteSessionRejected(UUID droneUUID, RemoteViewRejectReason reason) {
        if (!active || !waitingForRemoteWorld || activeDroneUUID == null || !activeDroneUUID.equals(droneUUID)) {
            return;
        }

        RemoteViewRejectReason safeReason = reason == null
                ? RemoteViewRejectReason.INVALID_REQUEST
                : reason;
        lastRejectReason = safeReason;

        // A failed CHUYKA intercept is never retried: it shows the unavailable message and unwinds
        // at once.
        if (activePlatform == Platform.CHUYKA) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237115_("message.mhwarfare.chuyka.video_unavailable")
                                .m_130940_(ChatFormatting.RED), true);
            }
            forceFinishRestore();
            return;
        }

        // A retryable reason only arms the retry; onClientTick sends the next request after
        // CONNECTION_RETRY_DELAY_TICKS, while waitingTicks keeps counting toward the same timeout.
        if (safeReason.isRetryable()) {
            retryScheduled = true;
            retryDelayTicks = CONNECTION_RETRY_DELAY_TICKS;
            return;
        }

        // Any other reason ends the attempt with that reason's own message and unwinds the
        // session.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(
                    Component.m_237115_(safeReason.getTranslationKey())
                            .m_130940_(ChatFormatting.RED), true);
        }
        forceFinishRestore();
    }

    /**
     * Reports that the remote world could not be built and ends through stop, so the usual restore
     * exchange with the server follows.
     */
    public static void onRemoteSessionFailed() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(
                    Component.m_237115_("message.mhwarfare.remote_view.world_creation_failed")
                            .m_130940_(ChatFormatting.RED),
                    true);
        }
        stop();
    }

    /**
     * Server-side end of the view. A null UUID ends whatever is active, while a non-null one must
     * match the active drone. Unlike stop it sends no packet, but it saves the camera and enters
     * restoring in the same way.
     */
    public static void onRemoteSessionEnded(@Nullable UUID droneUUID) {
        if (!active || (droneUUID != null && activeDroneUUID != null && !activeDroneUUID.equals(droneUUID))) {
            return;
        }
        storeActiveCameraState();
        active = false;
        waitingForRemoteWorld = false;
        restoringPlayerView = true;
        preserveRemoteStandbyOnRestore = true;
        CAMERA.endSession();
        FpvSensorEffectManager.clear();
        sensorMode = FpvSensorMode.DAY;
        initializeBabaCameraOnRemoteReady = false;
        retryScheduled = false;
        retryDelayTicks = 0;
        Minecraft.m_91087_().f_91066_.f_92062_ = previousHideGui;
    }

    /**
     * Server signal that the player may be restored. While restoring, it finishes the exit. While
     * a view is still waiting for its world, the signal means the source is gone, so the view ends
     * with the SOURCE_UNAVAILABLE message.
     */
    public static void onServerRestoreReady() {
        if (restoringPlayerView) {
            forceFinishRestore();
            return;
        }
        if (active && waitingForRemoteWorld) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237115_(RemoteViewRejectReason.SOURCE_UNAVAILABLE.getTranslationKey())
                                .m_130940_(ChatFormatting.RED),
                        true);
            }
            forceFinishRestore();
        }
    }

    /**
     * Finishes any exit or aborted start. It saves the camera if still active, closes or parks the
     * remote level, returns a locked player, and resets the session fields to their declared
     * starting values, so the next start begins from a known state.
     */
    private static void forceFinishRestore() {
        Minecraft minecraft = Minecraft.m_91087_();
        storeActiveCameraState();

        // При обычном завершении удаленный уровень остается в standby, иначе закрывается полностью.
        boolean keepRemoteStandby = preserveRemoteStandbyOnRestore
                && minecraft.f_91073_ != null
                && minecraft.f_91074_ != null;
        preserveRemoteStandbyOnRestore = false;
        if (!keepRemoteStandby) {
            RemoteViewClientEngine.forceClose();
        }

        // A locked player goes back to the exact start coordinates with velocity cleared and
        // f_19789_ zeroed; CHUYKA sessions skip this because they never lock.
        if (minecraft.f_91074_ != null && playerPositionLocked) {
            minecraft.f_91074_.m_6034_(lockedPlayerX, lockedPlayerY, lockedPlayerZ);
            minecraft.f_91074_.m_20256_(Vec3.f_82478_);
            minecraft.f_91074_.f_19789_ = 0.0F;
            minecraft.m_91118_(minecraft.f_91074_);
        }
        minecraft.f_91066_.f_92062_ = previousHideGui;
        active = false;
        waitingForRemoteWorld = false;
        restoringPlayerView = false;
        playerPositionLocked = false;
        activeDroneUUID = null;
        waitingTicks = 0;
        retryDelayTicks = 0;
        retryScheduled = false;
        lastRejectReason = null;
        visualPitchDegrees = 0.0F;
        visualRollDegrees = 0.0F;
        CAMERA.endSession();
        FpvSensorEffectManager.clear();
        sensorMode = FpvSensorMode.DAY;
        initializeBabaCameraOnRemoteReady = false;
        flightMode = Sych1FlightMode.STABILIZED;
        activePlatform = Platform.SYCH_1;
        wildHornetsCameraModule = WildHornetsCameraModule.DAY;
        wildHornetsNightVisionUpgrade = false;
        molniyaNightVisionUpgrade = false;
        mavicCameraModule = MavicCameraModule.MULTISENSOR;
        fixedCameraFieldOfView = 96.0D;
    }

    /**
     * Drives the session once per client tick, in the END phase only.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Without f_91073_ or f_91074_ no session can go on: a live or restoring one is unwound,
        // otherwise any parked standby is discarded.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            if (active || restoringPlayerView) {
                forceFinishRestore();
            } else {
                RemoteViewClientEngine.discardInactiveStandby();
            }
            return;
        }

        // The remote engine is ticked on every tick with a world, even when no view is active.
        RemoteViewClientEngine.tick();

        // Freezing also runs while restoring, so the player cannot drift between stop and the
        // server's restore signal.
        if (active || restoringPlayerView) {
            freezeLocalPlayer(minecraft);
        }

        if (!active) {
            return;
        }

        // Each branch needs the platform's own control screen open and in FPV mode; closing or
        // switching screens calls stop. The menu then supplies the drone UUID and, for some
        // platforms, camera or sensor data.
        if (activePlatform == Platform.SYCH_1) {
            if (!(minecraft.f_91080_ instanceof DroneControlScreen droneScreen) || !droneScreen.isFpvMode()) {
                stop();
                return;
            }

            DroneControlMenu menu = droneScreen.m_6262_();
            // For SYCH_1 all telemetry, including field of view and zoom cap, comes from the menu
            // through updateTelemetry on every tick.
            updateTelemetry(
                    menu.getDroneUUID(),
                    menu.getPitchDegrees(),
                    menu.getRollDegrees(),
                    menu.getFlightMode(),
                    menu.getCameraFieldOfViewDegrees(),
                    menu.getCameraMaximumZoom());

            // The gimbal only ticks against the remote level once the engine is ready, since
            // before that the airframe getters return 0.
            if (RemoteViewClientEngine.isReady()) {
                CAMERA.tick(
                        RemoteViewClientEngine.getRemoteLevel(),
                        RemoteViewClientEngine.getRemoteCameraEntity(),
                        activeDroneUUID,
                        getAirframeYaw(1.0F),
                        getAirframePitch(1.0F),
                        getAirframeRoll(1.0F));
            }
        }
        else if (activePlatform == Platform.WILD_HORNETS) {
            if (!(minecraft.f_91080_ instanceof WildHornetsControlScreen hornetsScreen) || !hornetsScreen.isFpvMode()) {
                stop();
                return;
            }

            WildHornetsControlMenu menu = hornetsScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
            wildHornetsCameraModule = menu.getCameraModule();
            wildHornetsNightVisionUpgrade = menu.hasNightVisionUpgrade();
            // A module change in the menu can make the current sensor invalid, for example THERMAL
            // after MULTISENSOR becomes NIGHT_VISION; the sensor then drops to the module's first
            // allowed mode.
            if (!isSensorAllowed(sensorMode, wildHornetsCameraModule, wildHornetsNightVisionUpgrade)) {
                sensorMode = firstAllowedSensor(wildHornetsCameraModule, wildHornetsNightVisionUpgrade);
            }
        }
        else if (activePlatform == Platform.MAVIC) {
            if (!(minecraft.f_91080_ instanceof MavicControlScreen mavicScreen) || !mavicScreen.isFpvMode()) {
                stop();
                return;
            }

            MavicControlMenu menu = mavicScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
            mavicCameraModule = menu.getCameraModule();
            if (!isSensorAllowed(sensorMode, mavicCameraModule)) {
                sensorMode = firstAllowedSensor(mavicCameraModule);
            }
            // The zoom cap follows the menu's value every tick, with the base view held at 82
            // degrees.
            CAMERA.configureOptics(82.0D, menu.getMaximumZoom());
            if (RemoteViewClientEngine.isReady()) {
                CAMERA.tick(
                        RemoteViewClientEngine.getRemoteLevel(),
                        RemoteViewClientEngine.getRemoteCameraEntity(),
                        activeDroneUUID,
                        getAirframeYaw(1.0F),
                        getAirframePitch(1.0F),
                        getAirframeRoll(1.0F));
            }
        }
        else if (activePlatform == Platform.BABA_YAGA) {
            if (!(minecraft.f_91080_ instanceof BabaYagaControlScreen babaScreen) || !babaScreen.isFpvMode()) {
                stop();
                return;
            }

            BabaYagaControlMenu menu = babaScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
            CAMERA.configureOptics(72.0D, menu.getMaximumZoom());
            if (RemoteViewClientEngine.isReady()) {
                CAMERA.tick(
                        RemoteViewClientEngine.getRemoteLevel(),
                        RemoteViewClientEngine.getRemoteCameraEntity(),
                        activeDroneUUID,
                        getAirframeYaw(1.0F),
                        getAirframePitch(1.0F),
                        getAirframeRoll(1.0F));
            }
        }
        else if (activePlatform == Platform.MOLNIYA_1) {
            if (!(minecraft.f_91080_ instanceof Molniya1ControlScreen molniyaScreen)
                    || !molniyaScreen.isFpvMode()) {
                stop();
                return;
            }

            Molniya1ControlMenu menu = molniyaScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
            molniyaNightVisionUpgrade = menu.hasNightVisionUpgrade();
            // Losing the upgrade forces DAY, the only mode allowed without it.
            if (!molniyaNightVisionUpgrade && sensorMode != FpvSensorMode.DAY) {
                sensorMode = FpvSensorMode.DAY;
            }
        }
        else if (activePlatform == Platform.HORNET) {
            if (!(minecraft.f_91080_ instanceof HornetControlScreen hornetScreen) || !hornetScreen.isFpvMode()) {
                stop();
                return;
            }
            HornetControlMenu menu = hornetScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
        }
        else if (activePlatform == Platform.LANCET) {
            if (!(minecraft.f_91080_ instanceof LancetControlScreen lancetScreen) || !lancetScreen.isFpvMode()) {
                stop();
                return;
            }
            LancetControlMenu menu = lancetScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
        }
        else if (activePlatform == Platform.UJ_25) {
            if (!(minecraft.f_91080_ instanceof UJ25ControlScreen uj25Screen) || !uj25Screen.isFpvMode()) {
                stop();
                return;
            }
            UJ25ControlMenu menu = uj25Screen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
            // UJ_25 is held on DAY every tick, matching toggleSensorMode.
            sensorMode = FpvSensorMode.DAY;
        }
        else if (activePlatform == Platform.ALEXA_SPATIUM) {
            if (!(minecraft.f_91080_ instanceof AlexaSpatiumControlScreen alexaScreen)
                    || !alexaScreen.isFpvMode()) {
                stop();
                return;
            }
            AlexaSpatiumControlMenu menu = alexaScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
        }
        else if (activePlatform == Platform.CHUYKA) {
            // The intercept stays up while the detector screen is in intercept mode or
            // ChuykaHeldVideoController keeps the session for this source.
            boolean menuVideo = minecraft.f_91080_ instanceof ChuykaDetectorScreen chuyka
                    && chuyka.isInterceptMode();
            if (!menuVideo && !ChuykaHeldVideoController.shouldKeepSession(activeDroneUUID)) {
                stop();
                return;
            }
            // The intercept shows whatever sensor the observed source is using rather than one
            // picked locally.
            syncChuykaObservedSensorMode();
        } else {
            // Only P1_SUN reaches this branch, since every other Platform value is handled above.
            if (!(minecraft.f_91080_ instanceof P1SunControlScreen sunScreen) || !sunScreen.isFpvMode()) {
                stop();
                return;
            }

            P1SunControlMenu menu = sunScreen.m_6262_();
            activeDroneUUID = menu.getDroneUUID();
        }
        // Sensor effects are refreshed every tick from the mode as corrected above.
        FpvSensorEffectManager.update(sensorMode);

        // Waiting is handled after the screen checks, so a closed screen stops the view before any
        // retry is sent.
        if (waitingForRemoteWorld) {
            waitingTicks++;
            if (retryScheduled) {
                if (retryDelayTicks > 0) {
                    retryDelayTicks--;
                } else if (activeDroneUUID != null && minecraft.m_91403_() != null) {
                    retryScheduled = false;
                    ModNetworking.sendToServer(new SetDroneViewC2SPacket(activeDroneUUID, true));
                }
            }

            // On timeout the last rejection reason, if any, explains the failure; otherwise the
            // generic timeout key is shown.
            if (waitingTicks >= CONNECTION_TIMEOUT_TICKS) {
                MutableComponent message = lastRejectReason == null
                        ? Component.m_237115_("message.mhwarfare.fpv.connection_timeout")
                        : Component.m_237115_(lastRejectReason.getTranslationKey());
                minecraft.f_91074_.m_5661_(message.m_130940_(ChatFormatting.RED), true);
                stop();
            }
        }
    }

    /**
     * Saves the controller state under the active UUID. It does nothing once active is false,
     * which is why every exit path calls it before clearing active.
     */
    private static void storeActiveCameraState() {
        if (!active || activeDroneUUID == null) {
            return;
        }

        CAMERA_STATE_BY_DRONE.put(activeDroneUUID, CAMERA.captureSessionState());
    }

    /**
     * Returns whether a saved state existed and was applied; the get also marks the entry as
     * recently used, pushing it away from eviction.
     */
    private static boolean restoreCameraState(UUID droneUUID) {
        if (droneUUID == null) {
            return false;
        }
        FpvCameraController.SessionState state = CAMERA_STATE_BY_DRONE.get(droneUUID);
        if (state == null) {
            return false;
        }
        CAMERA.restoreSessionState(state);
        return true;
    }

    /**
     * Holds the player still. A move beyond a squared distance of 0.0001, that is 0.01, snaps them
     * back; a drift of 0.005 on X gives 0.000025 and is left alone, but velocity is zeroed either
     * way.
     */
    private static void freezeLocalPlayer(Minecraft minecraft) {
        if (!playerPositionLocked || minecraft.f_91074_ == null) {
            return;
        }
        double deltaX = minecraft.f_91074_.m_20185_() - lockedPlayerX;
        double deltaY = minecraft.f_91074_.m_20186_() - lockedPlayerY;
        double deltaZ = minecraft.f_91074_.m_20189_() - lockedPlayerZ;
        if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 0.0001D) {
            minecraft.f_91074_.m_6034_(lockedPlayerX, lockedPlayerY, lockedPlayerZ);
        }
        minecraft.f_91074_.m_20256_(Vec3.f_82478_);
        minecraft.f_91074_.f_19789_ = 0.0F;
    }

    /**
     * Accepts data for the active drone, or adopts the UUID when none is set; data for any other
     * drone is ignored. A null mode becomes STABILIZED, and the optics are configured again on
     * every accepted call.
     */
    public static void updateTelemetry(
            UUID droneUUID,
            float pitchDegrees,
            float rollDegrees,
            Sych1FlightMode mode,
            double cameraFieldOfViewDegrees,
            double cameraMaximumZoom) {
        if (droneUUID == null) {
            return;
        }

        if (activeDroneUUID == null || activeDroneUUID.equals(droneUUID)) {
            activeDroneUUID = droneUUID;
            visualPitchDegrees = pitchDegrees;
            visualRollDegrees = rollDegrees;
            flightMode = mode == null ? Sych1FlightMode.STABILIZED : mode;
            CAMERA.configureOptics(cameraFieldOfViewDegrees, cameraMaximumZoom);
        }
    }

    public static void setCameraInput(float yawInput, float pitchInput) {
        CAMERA.setManualInput(yawInput, pitchInput);
    }

    /**
     * Recenters on the current airframe angles, which read 0 while the remote engine is not ready.
     */
    public static void resetCamera() {
        CAMERA.resetCamera(getAirframeYaw(1.0F), getAirframePitch(1.0F));
    }

    public static void toggleCameraMode() {
        CAMERA.toggleMode(getAirframeYaw(1.0F), getAirframePitch(1.0F), getAirframeRoll(1.0F));
    }

    public static void adjustZoom(double scrollDelta) {
        CAMERA.adjustZoom(scrollDelta);
    }

    /**
     * Picks the next sensor under each platform's rules, then publishes and applies it at once
     * instead of waiting for the next tick; ignored while no view is active.
     */
    public static void toggleSensorMode() {
        if (!active) {
            return;
        }
        if (activePlatform == Platform.UJ_25) {
            sensorMode = FpvSensorMode.DAY;
        } else if (activePlatform == Platform.WILD_HORNETS) {
            sensorMode = nextAllowedSensor(sensorMode, wildHornetsCameraModule, wildHornetsNightVisionUpgrade);
        } else if (activePlatform == Platform.MOLNIYA_1) {
            // MOLNIYA_1 alternates between DAY and NIGHT_VISION with the upgrade and stays on DAY
            // without it.
            sensorMode = molniyaNightVisionUpgrade
                    ? (sensorMode == FpvSensorMode.NIGHT_VISION
                    ? FpvSensorMode.DAY
                    : FpvSensorMode.NIGHT_VISION)
                    : FpvSensorMode.DAY;
        } else if (activePlatform == Platform.MAVIC) {
            sensorMode = nextAllowedSensor(sensorMode, mavicCameraModule);
        } else {
            // SYCH_1, BABA_YAGA, P1_SUN, HORNET, LANCET, ALEXA_SPATIUM and CHUYKA all cycle with
            // next; for CHUYKA, onClientTick replaces the result with the observed source's mode.
            sensorMode = sensorMode.next();
        }
        publishVideoSensorMode();
        FpvSensorEffectManager.update(sensorMode);
    }

    public static FpvSensorMode getSensorMode() {
        return sensorMode;
    }

    public static Component getSensorModeButtonText() {
        return Component.m_237110_(
                "screen.mhwarfare.fpv.sensor_button",
                Component.m_237115_(sensorMode.getShortTranslationKey()));
    }

    /**
     * Thermal counts only once the remote view is ready, not while still waiting.
     */
    public static boolean isThermalVisionActive() {
        return active && RemoteViewClientEngine.isReady() && sensorMode == FpvSensorMode.THERMAL;
    }

    /**
     * Returns the controller's answer; the airframe angles read 0 if the remote engine is not
     * ready.
     */
    public static boolean toggleTargetLock() {
        return CAMERA.toggleTargetLock(
                RemoteViewClientEngine.getRemoteLevel(),
                RemoteViewClientEngine.getRemoteCameraEntity(),
                activeDroneUUID,
                getAirframeYaw(1.0F),
                getAirframePitch(1.0F),
                getAirframeRoll(1.0F));
    }

    /*
     * В проходе удаленного мира углы камеры задаются бортом дрона.
     */
    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!isDroneCameraRenderPassActive()) {
            return;
        }
        applyAuthoritativeCameraAngles(event);
    }

    /*
     * При загруженном JEG углы борта повторно применяются с пониженным приоритетом,
     * то есть после обработчиков с обычным приоритетом.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCrossModCameraAnglesCompatibility(ViewportEvent.ComputeCameraAngles event) {
        // Guard and angles match the normal-priority handler, so this pass only overwrites what
        // handlers in between changed.
        if (!isDroneCameraRenderPassActive() || !ModList.get().isLoaded(JUST_ENOUGH_GUNS_MOD_ID)) {
            return;
        }
        applyAuthoritativeCameraAngles(event);
    }

    /**
     * Every platform but CHUYKA counts as drawing its drone view whenever the engine is ready;
     * CHUYKA counts only during ChuykaVideoFrame's remote pass, so other passes keep the player's
     * own camera.
     */
    private static boolean isDroneCameraRenderPassActive() {
        return active && RemoteViewClientEngine.isReady()
                && (activePlatform != Platform.CHUYKA || ChuykaVideoFrame.isRenderingRemotePass());
    }

    /**
     * The eight fixed-camera platforms take the interpolated airframe yaw, pitch and roll
     * directly. Only SYCH_1, MAVIC and BABA_YAGA go through CAMERA.resolvePose, which works the
     * pose out from the airframe angles and the partial tick.
     */
    private static void applyAuthoritativeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float partialTick = (float) event.getPartialTick();
        if (activePlatform == Platform.WILD_HORNETS || activePlatform == Platform.P1_SUN
                || activePlatform == Platform.MOLNIYA_1
                || activePlatform == Platform.HORNET
                || activePlatform == Platform.LANCET
                || activePlatform == Platform.UJ_25
                || activePlatform == Platform.ALEXA_SPATIUM
                || activePlatform == Platform.CHUYKA) {
            event.setYaw(getAirframeYaw(partialTick));
            event.setPitch(getAirframePitch(partialTick));
            event.setRoll(getAirframeRoll(partialTick));
            return;
        }
        FpvCameraController.CameraPose pose = CAMERA.resolvePose(
                getAirframeYaw(partialTick),
                getAirframePitch(partialTick),
                getAirframeRoll(partialTick),
                partialTick);
        event.setYaw(pose.yaw());
        event.setPitch(pose.pitch());
        event.setRoll(pose.roll());
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Same gate as the angle handlers, with the same CHUYKA render-pass condition.
        if (!active || !RemoteViewClientEngine.isReady()
                || (activePlatform == Platform.CHUYKA
                && !ChuykaVideoFrame.isRenderingRemotePass())) {
            return;
        }
        // Same platform split as the angles: fixed platforms get fixedCameraFieldOfView, while
        // SYCH_1, MAVIC and BABA_YAGA get the controller's interpolated value.
        event.setFOV(activePlatform == Platform.WILD_HORNETS || activePlatform == Platform.P1_SUN
                || activePlatform == Platform.MOLNIYA_1
                || activePlatform == Platform.HORNET
                || activePlatform == Platform.LANCET
                || activePlatform == Platform.UJ_25
                || activePlatform == Platform.ALEXA_SPATIUM
                || activePlatform == Platform.CHUYKA
                ? fixedCameraFieldOfView
                : CAMERA.getFieldOfView((float) event.getPartialTick()));
    }

    /*
     * Во время удаленного прохода перехвата Чуйки рука игрока не рисуется.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (isChuykaInterceptActive() && ChuykaVideoFrame.isRenderingRemotePass()) {
            event.setCanceled(true);
        }
    }

    /**
     * Gives the telemetry roll only while this drone is being viewed; otherwise the caller's
     * fallback comes back.
     */
    public static float getVisualRollDegrees(Sych1Entity drone, float fallback) {
        return isViewing(drone) ? visualRollDegrees : fallback;
    }

    public static float getCameraYawOffset() {
        return CAMERA.getYawOffset(
                getAirframeYaw(1.0F),
                getAirframePitch(1.0F),
                getAirframeRoll(1.0F));
    }

    public static float getCameraPitchOffset() {
        return CAMERA.getPitchOffset(
                getAirframeYaw(1.0F),
                getAirframePitch(1.0F),
                getAirframeRoll(1.0F));
    }

    public static double getCameraZoom() {
        return CAMERA.getZoom();
    }

    public static FpvCameraMode getCameraMode() {
        return CAMERA.getMode();
    }

    public static Component getCameraModeButtonText() {
        return Component.m_237110_(
                "screen.mhwarfare.fpv.camera_mode",
                Component.m_237115_(CAMERA.getMode().getTranslationKey()));
    }

    public static Component getTargetLockButtonText() {
        return Component.m_237115_(
                CAMERA.hasTarget()
                        ? "screen.mhwarfare.fpv.target.unlock"
                        : "screen.mhwarfare.fpv.target.lock");
    }

    public static boolean hasCameraTarget() {
        return CAMERA.hasTarget();
    }

    /**
     * With a target, the status carries its label and its distance rounded to a whole number, so
     * 12.6 becomes 13. Otherwise the controller's status reason is shown, or Component.m_237119_()
     * when that reason has no key.
     */
    public static Component getCameraTargetStatus() {
        if (CAMERA.hasTarget()) {
            return Component.m_237110_(
                    "screen.mhwarfare.fpv.target.tracking",
                    CAMERA.getTargetLabel(),
                    Math.round(CAMERA.getTargetDistance()));
        }
        String translationKey = CAMERA.getStatusReason().getTranslationKey();
        return translationKey == null ? Component.m_237119_() : Component.m_237115_(translationKey);
    }

    public static boolean canUseCameraControls() {
        return active && RemoteViewClientEngine.isReady();
    }

    public static Sych1FlightMode getFlightMode() {
        return flightMode;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * True only during the connection wait; false once ready or after any exit.
     */
    public static boolean isWaitingForDrone() {
        return active && waitingForRemoteWorld;
    }

    public static boolean isRemoteViewReady() {
        return active && RemoteViewClientEngine.isReady();
    }

    public static boolean isChuykaInterceptActive() {
        return active && activePlatform == Platform.CHUYKA;
    }

    /**
     * Needs an active CHUYKA view and the same source UUID; a null id never matches.
     */
    public static boolean isChuykaIntercepting(UUID sourceId) {
        return sourceId != null && isChuykaInterceptActive()
                && sourceId.equals(activeDroneUUID);
    }

    /**
     * Shows the last rejection while retries continue, otherwise the generic connecting text.
     */
    public static Component getConnectionStatusMessage() {
        if (lastRejectReason != null) {
            return Component.m_237115_(lastRejectReason.getTranslationKey());
        }
        return Component.m_237115_("screen.mhwarfare.fpv.connecting");
    }

    public static boolean isRestoringPlayerView() {
        return restoringPlayerView;
    }

    /**
     * Matches on the UUID alone and, unlike the other overloads, does not check activePlatform.
     */
    public static boolean isViewing(Sych1Entity drone) {
        return active && drone != null && activeDroneUUID != null
                && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(WildHornetsEntity drone) {
        return active && activePlatform == Platform.WILD_HORNETS && drone != null && activeDroneUUID != null
                && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(MavicEntity drone) {
        return active && activePlatform == Platform.MAVIC && drone != null
                && activeDroneUUID != null && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(BabaYagaEntity drone) {
        return active && activePlatform == Platform.BABA_YAGA && drone != null
                && activeDroneUUID != null && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(Molniya1Entity drone) {
        return active && activePlatform == Platform.MOLNIYA_1 && drone != null
                && activeDroneUUID != null && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(HornetEntity drone) {
        return active && activePlatform == Platform.HORNET && drone != null
                && activeDroneUUID != null && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(LancetEntity drone) {
        return active && activePlatform == Platform.LANCET && drone != null
                && activeDroneUUID != null && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(UJ25Entity drone) {
        return active && activePlatform == Platform.UJ_25 && drone != null
                && activeDroneUUID != null && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(AlexaSpatiumEntity drone) {
        return active && activePlatform == Platform.ALEXA_SPATIUM && drone != null
                && activeDroneUUID != null && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isViewing(P1SunEntity drone) {
        return active && activePlatform == Platform.P1_SUN && drone != null && activeDroneUUID != null
                && activeDroneUUID.equals(drone.m_20148_());
    }

    public static boolean isWildHornetsActive() {
        return active && activePlatform == Platform.WILD_HORNETS;
    }

    public static boolean isMavicActive() {
        return active && activePlatform == Platform.MAVIC;
    }

    public static boolean isP1SunActive() {
        return active && activePlatform == Platform.P1_SUN;
    }

    public static boolean isMolniya1Active() {
        return active && activePlatform == Platform.MOLNIYA_1;
    }

    public static boolean isBabaYagaActive() {
        return active && activePlatform == Platform.BABA_YAGA;
    }

    /**
     * NIGHT_VISION and THERMAL modules start on their one mode; DAY, MULTISENSOR and any other
     * value start on DAY. The upgrade flag does not change the starting mode.
     */
    private static FpvSensorMode firstAllowedSensor(
            WildHornetsCameraModule module, boolean nightVisionUpgrade) {
        return switch (module) {
            case NIGHT_VISION -> FpvSensorMode.NIGHT_VISION;
            case THERMAL -> FpvSensorMode.THERMAL;
            default -> FpvSensorMode.DAY;
        };
    }

    /**
     * A DAY module with the upgrade alternates DAY and NIGHT_VISION; MULTISENSOR cycles with next;
     * every other case, DAY without the upgrade included, stays on firstAllowedSensor.
     */
    private static FpvSensorMode nextAllowedSensor(FpvSensorMode current,
                                                   WildHornetsCameraModule module,
                                                   boolean nightVisionUpgrade) {
        if (module == WildHornetsCameraModule.DAY && nightVisionUpgrade) {
            return current == FpvSensorMode.NIGHT_VISION
                    ? FpvSensorMode.DAY
                    : FpvSensorMode.NIGHT_VISION;
        }
        if (module != WildHornetsCameraModule.MULTISENSOR) {
            return firstAllowedSensor(module, nightVisionUpgrade);
        }
        return current.next();
    }

    /**
     * Checked every tick: MULTISENSOR allows any mode, and a DAY module allows NIGHT_VISION only
     * with the upgrade.
     */
    private static boolean isSensorAllowed(
            FpvSensorMode mode, WildHornetsCameraModule module, boolean nightVisionUpgrade) {
        return switch (module) {
            case NIGHT_VISION -> mode == FpvSensorMode.NIGHT_VISION;
            case THERMAL -> mode == FpvSensorMode.THERMAL;
            case DAY -> mode == FpvSensorMode.DAY
                    || (nightVisionUpgrade && mode == FpvSensorMode.NIGHT_VISION);
            case MULTISENSOR -> true;
            default -> false;
        };
    }

    /**
     * Same starting rule for the other module type; DAY, MULTISENSOR and NONE fall to DAY.
     */
    private static FpvSensorMode firstAllowedSensor(MavicCameraModule module) {
        return switch (module) {
            case NIGHT_VISION -> FpvSensorMode.NIGHT_VISION;
            case THERMAL -> FpvSensorMode.THERMAL;
            default -> FpvSensorMode.DAY;
        };
    }

    private static FpvSensorMode nextAllowedSensor(
            FpvSensorMode current, MavicCameraModule module) {
        if (module != MavicCameraModule.MULTISENSOR) return firstAllowedSensor(module);
        return current.next();
    }

    /**
     * NONE allows no mode, so for that module onClientTick sets the sensor back to DAY on every
     * tick.
     */
    private static boolean isSensorAllowed(FpvSensorMode mode, MavicCameraModule module) {
        return switch (module) {
            case NIGHT_VISION -> mode == FpvSensorMode.NIGHT_VISION;
            case THERMAL -> mode == FpvSensorMode.THERMAL;
            case DAY -> mode == FpvSensorMode.DAY;
            case MULTISENSOR -> true;
            case NONE -> false;
        };
    }

    /**
     * Airframe angles come from the remote camera at the given partial tick and read 0 while the
     * engine is not ready; callers outside rendering pass 1.0F.
     */
    private static float getAirframeYaw(float partialTick) {
        return RemoteViewClientEngine.isReady() ? RemoteViewClientEngine.getCameraYaw(partialTick) : 0.0F;
    }

    private static float getAirframePitch(float partialTick) {
        return RemoteViewClientEngine.isReady() ? RemoteViewClientEngine.getCameraPitch(partialTick) : 0.0F;
    }

    private static float getAirframeRoll(float partialTick) {
        return RemoteViewClientEngine.isReady() ? RemoteViewClientEngine.getCameraRoll(partialTick) : 0.0F;
    }

    /**
     * Sends the chosen sensor as its ordinal, only for WILD_HORNETS and MOLNIYA_1; those are the
     * source types whose getVideoSensorMode syncChuykaObservedSensorMode turns back into a mode.
     */
    private static void publishVideoSensorMode() {
        if (activeDroneUUID == null) return;
        if (activePlatform != Platform.WILD_HORNETS && activePlatform != Platform.MOLNIYA_1) return;
        ModNetworking.sendToServer(
                new DroneVideoSensorModeC2SPacket(activeDroneUUID, sensorMode.ordinal()));
    }

    /*
     * При перехвате Чуйки режим сенсора берется у наблюдаемого источника.
     */
    private static void syncChuykaObservedSensorMode() {
        // Needs a ready engine and a source UUID; a source of any other type leaves the current
        // mode unchanged.
        if (activeDroneUUID == null || !RemoteViewClientEngine.isReady()) return;
        Entity source = RemoteViewClientEngine.getRemoteEntity(activeDroneUUID);
        if (source instanceof WildHornetsEntity wildHornets) {
            sensorMode = sensorModeFromOrdinal(wildHornets.getVideoSensorMode());
        } else if (source instanceof Molniya1Entity molniya) {
            sensorMode = sensorModeFromOrdinal(molniya.getVideoSensorMode());
        } else if (source instanceof BabaYagaEntity babaYaga) {
            // BABA_YAGA reports a BabaYagaSensorMode rather than a number, so it is mapped by
            // name, and its other values show as DAY.
            BabaYagaSensorMode observed = babaYaga.getSensorMode();
            sensorMode = switch (observed) {
                case NIGHT_VISION -> FpvSensorMode.NIGHT_VISION;
                case THERMAL -> FpvSensorMode.THERMAL;
                default -> FpvSensorMode.DAY;
            };
        }
    }

    /**
     * DroneVideoSensorState.clamp runs first; then 1 maps to NIGHT_VISION, 2 to THERMAL, and
     * anything else, 0 included, to DAY.
     */
    private static FpvSensorMode sensorModeFromOrdinal(int ordinal) {
        return switch (DroneVideoSensorState.clamp(ordinal)) {
            case 1 -> FpvSensorMode.NIGHT_VISION;
            case 2 -> FpvSensorMode.THERMAL;
            default -> FpvSensorMode.DAY;
        };
    }

    /**
     * The drone family or intercept a session serves; it picks the start setup, the tick branch,
     * the sensor rules, and whether angles and field of view come from the airframe or the gimbal
     * controller.
     */
    private enum Platform {
        SYCH_1,
        WILD_HORNETS,
        MAVIC,
        BABA_YAGA,
        P1_SUN,
        MOLNIYA_1,
        HORNET,
        LANCET,
        UJ_25,
        ALEXA_SPATIUM,
        CHUYKA
    }
}
