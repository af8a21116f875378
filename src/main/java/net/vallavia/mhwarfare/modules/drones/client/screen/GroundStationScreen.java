/*
 * Client screen for a drone ground station with four tabs: fleet control, a terrain map for
 * editing routes, service (charging and repair) and a radar view. Each client tick, m_181908_ runs
 * the counters, keeps the selected drone's route in sync, drives the terrain tile scheduler and
 * then calls updateButtons, which derives every widget's flags and labels from the active tab and
 * the selected drone's type and state. Rendering dispatches on activeTab. The map and radar tabs
 * share one world-to-screen projection, mapCenterWorldX/Z and mapZoom around the panel point (260,
 * 157), used for drawing, hit tests and waypoint placement. Terrain tiles are fetched by sending a
 * revisioned demand list and are drawn from GroundStationMapClientState, while route edits and
 * commands go out as packets or menu button ids.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapClientState;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationMapTextureCache;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationRouteClientState;
import net.vallavia.mhwarfare.modules.drones.client.radar.RadarVisualRotation;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1AutopilotPhase;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1GroundStationFlightAltitude;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionIssue;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionWorkflowState;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapIdentity;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapLod;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapLodTransition;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapPrefetchPlanner;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapTiles;
import net.vallavia.mhwarfare.modules.drones.groundstation.GroundStationMapVisuals;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationConnectDroneC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationMapRequestC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.GroundStationRouteC2SPacket;
import net.vallavia.mhwarfare.modules.drones.radar.RadarMath;
import net.vallavia.mhwarfare.modules.drones.radar.RadarSnapshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.joml.Matrix4f;

public final class GroundStationScreen extends ResponsiveContainerScreen<GroundStationMenu> {

    /**
     * Tabs in button order; each carries the translation key used for its tab button label.
     */
    private enum Tab {
        CONTROL("screen.mhwarfare.ground_station.tab.control"),
        MAP("screen.mhwarfare.ground_station.tab.map"),
        SERVICE("screen.mhwarfare.ground_station.tab.service"),
        RADAR("screen.mhwarfare.radar.tab");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Map rectangle relative to the panel origin. Its midpoint (260, 157) is the fixed screen
     * point that the map center projects to, and MAP_BOTTOM equals ACTION_Y - 12, the radar view's
     * bottom edge, so both map tabs share one hit area.
     */
    private static final int MAP_LEFT = 8;
    private static final int MAP_TOP = 44;
    private static final int MAP_RIGHT = 512;
    private static final int MAP_BOTTOM = 270;
    private static final int ACTION_Y = 282;
    /**
     * Zoom is screen pixels per block. The map tab keeps it in [0.20, 6.0]; the radar tab may go
     * down to 0.008, and below MIN_MAP_ZOOM it stops requesting terrain.
     */
    private static final double MIN_MAP_ZOOM = 0.20D;
    private static final double MAX_MAP_ZOOM = 6.0D;
    /**
     * clampMapCenter keeps both map center coordinates within plus or minus this value.
     */
    private static final double MAP_WORLD_COORDINATE_LIMIT = 2.9995E07D;
    /**
     * Tick counts for the terrain scheduler: no requests for 7 ticks after a zoom change,
     * speculative prefetch after 8 idle ticks, and an unchanged demand re-sent every 40 ticks.
     */
    private static final int TERRAIN_ZOOM_SETTLE_TICKS = 7;
    private static final int TERRAIN_PREFETCH_IDLE_TICKS = 8;
    private static final int TERRAIN_DEMAND_RESEND_TICKS = 40;
    /**
     * Rows shown in the fleet list; 11 rows at 20 pixels plus the 4-pixel top inset fit the
     * 226-pixel list box.
     */
    private static final int FLEET_VISIBLE_ROWS = 11;
    /**
     * Colors for FP1-style routes: legs and markers before the active index, the active one, those
     * still ahead, and the strike leg and marker.
     */
    private static final int FP1_ROUTE_PASSED_COLOR = -10063235;
    private static final int FP1_ROUTE_ACTIVE_COLOR = -10406;
    private static final int FP1_ROUTE_FUTURE_COLOR = -12859416;
    private static final int FP1_ROUTE_STRIKE_COLOR = -42406;
    /**
     * A route leg gets a direction arrow only when its clipped, visible part is at least this many
     * pixels long.
     */
    private static final int FP1_ROUTE_ARROW_MIN_PIXELS = 18;
    /**
     * The unit circle is sampled once at 48 points, 7.5 degrees apart, so mission circles need no
     * trigonometry per frame.
     */
    private static final int MISSION_CIRCLE_SEGMENTS = 48;
    private static final double[] MISSION_CIRCLE_COS = new double[MISSION_CIRCLE_SEGMENTS];
    private static final double[] MISSION_CIRCLE_SIN = new double[MISSION_CIRCLE_SEGMENTS];

    static {
        for (int segment = 0; segment < MISSION_CIRCLE_SEGMENTS; segment++) {
            double angle = Math.PI * 2.0D * segment / MISSION_CIRCLE_SEGMENTS;
            MISSION_CIRCLE_COS[segment] = Math.cos(angle);
            MISSION_CIRCLE_SIN[segment] = Math.sin(angle);
        }
    }

    /**
     * Prebuilt labels W1 to W128, one for each waypoint that renderFp1RoutePolish can draw, so no
     * components are built per frame.
     */
    private static final Component[] FP1_WAYPOINT_LABELS = new Component[128];

    static {
        for (int index = 0; index < FP1_WAYPOINT_LABELS.length; index++) {
            FP1_WAYPOINT_LABELS[index] = Component.m_237113_("W" + (index + 1));
        }
    }

    /**
     * Prebuilt labels 1 to 120 for drone markers, indexed by fleet position; renderMapTab caps the
     * drone count at 120, which keeps the index in range.
     */
    private static final Component[] DRONE_MAP_LABELS = new Component[120];

    static {
        for (int index = 0; index < DRONE_MAP_LABELS.length; index++) {
            DRONE_MAP_LABELS[index] = Component.m_237113_(Integer.toString(index + 1));
        }
    }

    /**
     * Texture cache used for terrain when zoomed out; its lifetime ends in m_7861_.
     */
    private final GroundStationMapTextureCache terrainTextures =
            new GroundStationMapTextureCache();

    /**
     * Closes terrainTextures before delegating to the superclass method.
     */
    @Override
    public void m_7861_() {
        terrainTextures.close();
        super.m_7861_();
    }

    private Tab activeTab = Tab.CONTROL;
    private Button controlTabButton;
    private Button mapTabButton;
    private Button serviceTabButton;
    private Button radarTabButton;
    private Button engineButton;
    private Button takeoffButton;
    private Button gearButton;
    private Button terminalButton;
    private Button chargeButton;
    private Button repairButton;
    private Button removeDroneButton;
    private Button autopilotButton;
    private Button removeWaypointButton;
    private Button clearRouteButton;
    private Button missionCommandButton;
    private Button parameterDownButton;
    private Button parameterUpButton;
    private Button centerStationButton;
    private Button centerDroneButton;
    private Button radarNextButton;
    private Button radarFitButton;
    private Button uuidConnectButton;
    private EditBox uuidField;
    /**
     * -1 matches no station; selectedRadar then falls back to the first station and stores its id
     * here.
     */
    private int selectedRadarId = -1;
    /**
     * Zoom is remembered separately for the radar tab and for the other tabs; tabButton swaps
     * mapZoom between the two slots.
     */
    private double normalMapZoom = 2.0D;
    private double radarMapZoom = 0.012D;
    /**
     * Set once the radar zoom has dropped below MIN_MAP_ZOOM and an empty demand has been sent, so
     * the clearing packet goes out only once until the zoom returns.
     */
    private boolean radarTerrainPaused;
    private boolean panningMap;
    private double mapZoom = 2.0D;
    private double mapCenterWorldX;
    private double mapCenterWorldZ;
    /**
     * Error text under the UUID field; connectUuid empties it after a successful parse.
     */
    private Component uuidValidation = Component.m_237119_();
    /**
     * Forces the next serviceTerrainTiles pass to send the demand even when the tile set is
     * unchanged; every pan, zoom or recenter sets it.
     */
    private boolean terrainDirty = true;
    /**
     * Altitude given to new waypoints; seeded from the selected drone's Y, and updateButtons
     * clamps it to -62 up to a per-type maximum.
     */
    private int routeAltitude;
    private DroneRouteData.MissionCommand missionCommand = DroneRouteData.MissionCommand.TRANSIT;
    /**
     * Mission parameters sent with every route packet; heavy-strike drones send fp1SoftRadius in
     * the radius slot instead of missionRadius.
     */
    private int missionRadius = 32;
    private int fp1SoftRadius = 64;
    private FP1MissionMode fp1MissionMode = FP1MissionMode.FLIGHT;
    private int missionWaitSeconds = 30;
    private int missionTargetSpeed = 18;
    /**
     * UUID whose route was last requested; when it differs from the selected drone, the tick
     * requests again.
     */
    private UUID requestedRouteDrone;
    private int routeSyncTicks;
    private int terrainRequestCooldown;
    /**
     * Revision sent with each terrain demand; it is incremented only when the demand list changes
     * or when radar terrain is paused.
     */
    private long terrainDemandRevision;
    /**
     * Last set of missing tiles that was demanded, compared by value to detect a change.
     */
    private List<MapTileRequest> terrainLastDemand = List.of();
    private int terrainDemandResendTicks;
    /**
     * Sign of the last pan along each axis, fed to the prefetch planner; zoom and recenter reset
     * both to zero.
     */
    private int terrainPrefetchX;
    private int terrainPrefetchZ;
    private int terrainZoomSettleTicks;
    private int terrainInteractionIdleTicks;
    private int fleetScrollOffset;
    /**
     * Last seen GroundStationMapClientState.invalidationRevision; a different value resets the
     * demand state.
     */
    private long terrainInvalidationRevision;
    /**
     * LOD step actually drawn. Integer.MIN_VALUE means unset until terrainRenderStep seeds it with
     * the desired step.
     */
    private int terrainDisplayStep = Integer.MIN_VALUE;
    /**
     * Scratch screen positions reused every frame, up to 128 route points and 120 drone markers,
     * so the markers can go into one batch and be labelled after it is flushed.
     */
    private final int[] fp1RouteScreenX = new int[128];
    private final int[] fp1RouteScreenY = new int[128];
    private final int[] droneMapScreenX = new int[120];
    private final int[] droneMapScreenY = new int[120];
    private final int[] droneMapColor = new int[120];
    private final int[] droneMapFleetIndex = new int[120];

    /**
     * The map and radar tabs both show the terrain map, allow panning and run the terrain tile
     * scheduler.
     */
    private boolean isMapTab() {
        return this.activeTab == Tab.MAP || this.activeTab == Tab.RADAR;
    }

    /**
     * Sets the panel size that the background fill uses (520 by 442) and the caption positions
     * that m_280003_ draws the title and the inventory caption at.
     */
    public GroundStationScreen(
            final GroundStationMenu menu,
            final Inventory playerInventory,
            final Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 520;
        this.f_97727_ = 442;
        this.f_97728_ = 8;
        this.f_97729_ = 7;
        this.f_97730_ = 179;
        this.f_97731_ = 344;
    }

    /**
     * Builds every widget at positions offset from the panel origin. It then seeds the route
     * altitude, centers the map on the station, requests the selected route and applies the button
     * flags. updateButtons runs last because it does nothing until the tab buttons exist.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Service slots stay off until the SERVICE tab is chosen; updateButtons toggles them with
        // the tab.
        this.f_97732_.setServiceSlotsActive(false);
        this.controlTabButton = m_142416_(tabButton(8, Tab.CONTROL));
        this.mapTabButton = m_142416_(tabButton(136, Tab.MAP));
        this.serviceTabButton = m_142416_(tabButton(264, Tab.SERVICE));
        this.radarTabButton = m_142416_(tabButton(392, Tab.RADAR));
        // The radar buttons share the ACTION_Y row with the route and command buttons;
        // updateButtons shows them only on RADAR.
        this.radarNextButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.radar.next"),
                b -> cycleRadar()).m_252987_(this.f_97735_ + 8, this.f_97736_ + ACTION_Y, 120, 20).m_253136_());
        this.radarFitButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.radar.overview"),
                b -> fitRadar()).m_252987_(this.f_97735_ + 136, this.f_97736_ + ACTION_Y, 120, 20).m_253136_());
        // Each command button forwards its fixed id (0 to 6) through sendMenuButton. updateButtons
        // shows the charge and repair buttons only on SERVICE and the rest only on CONTROL.
        this.engineButton = m_142416_(commandButton(8, 108, 1,
                "screen.mhwarfare.ground_station.engine"));
        this.takeoffButton = m_142416_(commandButton(120, 108, 2,
                "screen.mhwarfare.ground_station.takeoff"));
        this.gearButton = m_142416_(commandButton(232, 108, 3,
                "screen.mhwarfare.ground_station.gear"));
        this.terminalButton = m_142416_(commandButton(344, 100, 0,
                "screen.mhwarfare.ground_station.open_terminal"));
        this.removeDroneButton = m_142416_(commandButton(448, 64, 6,
                "screen.mhwarfare.ground_station.remove_drone"));
        this.chargeButton = m_142416_(commandButton(264, 248, 4,
                "screen.mhwarfare.ground_station.charge"));
        this.repairButton = m_142416_(commandButton(8, 248, 5,
                "screen.mhwarfare.ground_station.repair"));
        // Route buttons send their action for the selected drone with no particular position.
        this.autopilotButton = m_142416_(routeButton(8, 100,
                "screen.mhwarfare.ground_station.autopilot_enable",
                GroundStationRouteC2SPacket.Action.TOGGLE_AUTOPILOT));
        this.removeWaypointButton = m_142416_(routeButton(328, 82,
                "screen.mhwarfare.ground_station.route_remove",
                GroundStationRouteC2SPacket.Action.REMOVE_LAST));
        this.clearRouteButton = m_142416_(routeButton(414, 98,
                "screen.mhwarfare.ground_station.route_clear",
                GroundStationRouteC2SPacket.Action.CLEAR));
        // For a heavy-strike drone the mission button cycles the FP1 mission mode and sends it at
        // once. For other drones it only cycles the local mission command, which goes out with the
        // next route packet.
        this.missionCommandButton = m_142416_(Button.m_253074_(
                missionCommandLabel(), b -> {
                    if (this.f_97732_.hasSelectedDrone()
                            && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex())) {
                        this.fp1MissionMode = this.fp1MissionMode.next();
                        sendRouteAction(
                                GroundStationRouteC2SPacket.Action.SET_FP1_MISSION_MODE,
                                BlockPos.f_121853_);
                        b.m_93666_(fp1MissionModeLabel());
                        return;
                    }
                    this.missionCommand = this.missionCommand.next();
                    b.m_93666_(missionCommandLabel());
                }).m_252987_(this.f_97735_ + 112, this.f_97736_ + ACTION_Y, 100, 20).m_253136_());
        this.parameterDownButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.ground_station.parameter_down"),
                b -> adjustMissionParameter(-1)).m_252987_(this.f_97735_ + 216, this.f_97736_ + ACTION_Y, 52, 20).m_253136_());
        this.parameterUpButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.ground_station.parameter_up"),
                b -> adjustMissionParameter(1)).m_252987_(this.f_97735_ + 272, this.f_97736_ + ACTION_Y, 52, 20).m_253136_());
        this.centerStationButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.ground_station.map_center_station"),
                b -> centerMapOnStation()).m_252987_(this.f_97735_ + 8, this.f_97736_ + 350, 64, 20).m_253136_());
        this.centerDroneButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.ground_station.map_center_drone"),
                b -> centerMapOnSelectedDrone()).m_252987_(this.f_97735_ + 84, this.f_97736_ + 350, 64, 20).m_253136_());
        this.uuidField = new EditBox(this.f_96547_, this.f_97735_ + 8, this.f_97736_ + 314, 396, 20,
                Component.m_237115_("screen.mhwarfare.uuid_field"));
        this.uuidField.m_94199_(36);
        this.uuidField.m_257771_(Component.m_237115_("screen.mhwarfare.uuid_hint"));
        m_142416_(this.uuidField);
        this.uuidConnectButton = m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.ground_station.connect_uuid"),
                button -> connectUuid()).m_252987_(this.f_97735_ + 412, this.f_97736_ + 314, 100, 20).m_253136_());

        // Without a selected drone, new waypoints start at altitude 80.
        this.routeAltitude = this.f_97732_.hasSelectedDrone()
                ? this.f_97732_.getY(this.f_97732_.getSelectedIndex()) : 80;
        // Heavy-strike drones always work with the TRANSIT command; selectDrone enforces the same
        // rule.
        if (this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex())) {
            this.missionCommand = DroneRouteData.MissionCommand.TRANSIT;
        }
        centerMapOnStation();
        requestSelectedRoute();
        updateButtons();
    }

    /**
     * Switching tabs saves mapZoom into the slot of the tab being left and loads the target tab's
     * slot, raising the non-radar zoom to at least MIN_MAP_ZOOM. Menu id 900 is sent on entering
     * RADAR and 901 for any other tab. Entering RADAR also drops focus from the UUID field and
     * recenters on the station, and entering MAP re-requests the route; both mark terrain dirty so
     * tiles are requested for the new view.
     */
    private Button tabButton(final int x, final Tab tab) {
        return Button.m_253074_(Component.m_237115_(tab.translationKey), b -> {
            if (this.activeTab == Tab.RADAR) {
                this.radarMapZoom = this.mapZoom;
            } else {
                this.normalMapZoom = this.mapZoom;
            }
            this.activeTab = tab;
            this.mapZoom = tab == Tab.RADAR
                    ? this.radarMapZoom : Math.max(MIN_MAP_ZOOM, this.normalMapZoom);
            sendMenuButton(tab == Tab.RADAR ? 900 : 901);
            // Any drag in progress ends, so a pan does not carry over into the new tab.
            this.panningMap = false;
            if (tab == Tab.RADAR) {
                this.terrainDirty = true;
                this.uuidField.m_93692_(false);
                centerMapOnStation();
            }
            if (tab == Tab.MAP) {
                requestSelectedRoute();
                this.terrainDirty = true;
            }
            updateButtons();
        }).m_252987_(this.f_97735_ + x, this.f_97736_ + 20, 120, 20).m_253136_();
    }

    private Button routeButton(
            final int x,
            final int width,
            final String translationKey,
            final GroundStationRouteC2SPacket.Action action) {
        return Button.m_253074_(Component.m_237115_(translationKey),
                        b -> sendRouteAction(action, BlockPos.f_121853_))
                .m_252987_(this.f_97735_ + x, this.f_97736_ + ACTION_Y, width, 20).m_253136_();
    }

    private Button commandButton(
            final int x,
            final int width,
            final int buttonId,
            final String translationKey) {
        return Button.m_253074_(Component.m_237115_(translationKey),
                        b -> sendMenuButton(buttonId))
                .m_252987_(this.f_97735_ + x, this.f_97736_ + ACTION_Y, width, 20).m_253136_();
    }

    /**
     * Per-tick upkeep: decrements the request and zoom-settle counters, counts idle ticks on the
     * map tabs (capped at 1000), keeps the route in sync, runs the terrain scheduler and finally
     * refreshes the buttons.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (this.terrainRequestCooldown > 0) {
            this.terrainRequestCooldown--;
        }
        if (this.terrainZoomSettleTicks > 0) {
            this.terrainZoomSettleTicks--;
        }
        if (isMapTab() && !this.panningMap) {
            // Idle ticks restart at zero on every pan, zoom or recenter; reaching
            // TERRAIN_PREFETCH_IDLE_TICKS enables speculative tiles.
            this.terrainInteractionIdleTicks =
                    Math.min(1000, this.terrainInteractionIdleTicks + 1);
        }
        if (this.f_97732_.hasSelectedDrone()) {
            UUID selected = this.f_97732_.getDroneUuid(this.f_97732_.getSelectedIndex());
            // A selection change, whether made here or arriving from the server, is detected by
            // UUID and re-seeds the altitude from the drone's Y.
            if (!selected.equals(this.requestedRouteDrone)) {
                this.routeAltitude = this.f_97732_.getY(this.f_97732_.getSelectedIndex());
                requestSelectedRoute();
            }
            // On the MAP tab, route-capable drones are re-synced every 20 ticks; the counter only
            // advances while these conditions hold.
            if (this.activeTab == Tab.MAP
                    && (this.f_97732_.isSych1(this.f_97732_.getSelectedIndex())
                    || this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex()))
                    && ++this.routeSyncTicks >= 20) {
                this.routeSyncTicks = 0;
                requestSelectedRoute();
            }
        }
        if (isMapTab()) {
            // At radar zooms below MIN_MAP_ZOOM the terrain demand is cleared once, with a new
            // revision and an empty list. radarTerrainPaused blocks repeats until the zoom comes
            // back up, and the normal scheduler resumes after that.
            if (this.activeTab == Tab.RADAR && this.mapZoom < MIN_MAP_ZOOM) {
                if (!this.radarTerrainPaused) {
                    this.terrainDemandRevision++;
                    this.terrainLastDemand = List.of();
                    requestTerrainDemand(List.of());
                    this.radarTerrainPaused = true;
                }
            } else {
                this.radarTerrainPaused = false;
                serviceTerrainTiles();
            }
        }
        updateButtons();
    }

    /**
     * Recomputes both flags and the label of every widget from the active tab and the selected
     * drone. The f_93624_ flags follow the tab; the f_93623_ flags follow signal, drone type,
     * engine and route state. The method also copies the route's FP1 mission mode into
     * fp1MissionMode and clamps routeAltitude, so the screen picks up route changes through it
     * every tick.
     */
    private void updateButtons() {
        // Does nothing until m_7856_ has created the widgets.
        if (this.controlTabButton == null) return;
        this.controlTabButton.f_93623_ = this.activeTab != Tab.CONTROL;
        this.mapTabButton.f_93623_ = this.activeTab != Tab.MAP;
        this.serviceTabButton.f_93623_ = this.activeTab != Tab.SERVICE;
        this.radarTabButton.f_93623_ = this.activeTab != Tab.RADAR;
        this.radarNextButton.f_93624_ = this.radarFitButton.f_93624_ = this.activeTab == Tab.RADAR;
        this.radarNextButton.f_93623_ = !this.f_97732_.radarSnapshot().stations().isEmpty();
        this.radarFitButton.f_93623_ = this.radarNextButton.f_93623_;
        this.f_97732_.setServiceSlotsActive(this.activeTab == Tab.SERVICE);
        boolean control = this.activeTab == Tab.CONTROL;
        boolean hasSignal = this.f_97732_.hasCommandSignal();
        int selectedIndex = this.f_97732_.getSelectedIndex();
        boolean selectedIsSych1 = this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isSych1(selectedIndex);
        boolean selectedIsHeavyStrike = this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isHeavyStrike(selectedIndex);
        boolean selectedIsAlexaSpatium = this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isAlexaSpatium(selectedIndex);
        boolean selectedIsHornet = this.f_97732_.hasSelectedDrone() && this.f_97732_.isHornet(selectedIndex);
        boolean selectedIsLancet = this.f_97732_.hasSelectedDrone() && this.f_97732_.isLancet(selectedIndex);
        // Hornet and Lancet share the rail-launched electric rules below.
        boolean selectedIsRailLaunchedElectric = selectedIsHornet || selectedIsLancet;
        boolean selectedIsGeran2 = this.f_97732_.hasSelectedDrone() && this.f_97732_.isGeran2(selectedIndex);
        boolean selectedIsUj25 = this.f_97732_.hasSelectedDrone() && this.f_97732_.isUJ25(selectedIndex);
        boolean selectedIsGeran3 = this.f_97732_.hasSelectedDrone() && this.f_97732_.isGeran3(selectedIndex);
        // With no drone selected, the state defaults to READY and the engine to OFF, so the
        // expressions below still evaluate.
        Sych1State state = this.f_97732_.hasSelectedDrone()
                ? this.f_97732_.getState(selectedIndex) : Sych1State.READY;
        FP1EngineState fp1Engine = selectedIsHeavyStrike || selectedIsAlexaSpatium || selectedIsRailLaunchedElectric
                ? this.f_97732_.getFp1EngineState(selectedIndex) : FP1EngineState.OFF;
        // Rail-mounted means isFp1LaunchLocked; every rail type needs it for its engine and launch
        // buttons.
        boolean fp1RailMounted = (selectedIsHeavyStrike || selectedIsAlexaSpatium || selectedIsRailLaunchedElectric)
                && this.f_97732_.isFp1LaunchLocked(selectedIndex);
        boolean fp1HasBooster = selectedIsHeavyStrike
                && this.f_97732_.hasFp1LaunchBooster(selectedIndex);
        boolean fp1EngineActive = fp1Engine == FP1EngineState.IDLE
                || fp1Engine == FP1EngineState.RUNNING;
        this.engineButton.f_93624_ = control;
        // The engine button needs signal plus one of: a Sych1 on the ground (READY or
        // IDLE_ON_GROUND); a heavy strike on the rail with its engine OFF, IDLE or RUNNING (not
        // STARTING or STOPPING); an Alexa on the rail unless STOPPING, FAILED or FUEL_STARVED; a
        // Hornet or Lancet on the rail unless FAILED or FUEL_STARVED.
        this.engineButton.f_93623_ = hasSignal && ((selectedIsSych1 && (
                state == Sych1State.READY || state == Sych1State.IDLE_ON_GROUND))
                || (selectedIsHeavyStrike && fp1RailMounted
                && (fp1Engine == FP1EngineState.OFF || fp1EngineActive))
                || (selectedIsAlexaSpatium && fp1RailMounted
                && fp1Engine != FP1EngineState.STOPPING
                && fp1Engine != FP1EngineState.FAILED
                && fp1Engine != FP1EngineState.FUEL_STARVED)
                || (selectedIsRailLaunchedElectric && fp1RailMounted
                && fp1Engine != FP1EngineState.FAILED
                && fp1Engine != FP1EngineState.FUEL_STARVED));
        // The label becomes a stop action while the engine is starting or running; Alexa and the
        // heavy-strike variants also have their own starting, stopping or failed texts.
        if (selectedIsRailLaunchedElectric) {
            this.engineButton.m_93666_(Component.m_237115_(
                    fp1Engine == FP1EngineState.STARTING
                            || fp1Engine == FP1EngineState.IDLE
                            || fp1Engine == FP1EngineState.RUNNING
                            ? "screen.mhwarfare.ground_station.engine_stop"
                            : "screen.mhwarfare.ground_station.engine"));
        } else if (selectedIsAlexaSpatium) {
            String alexaEngineLabel = switch (fp1Engine) {
                case STARTING, IDLE, RUNNING -> "screen.mhwarfare.ground_station.alexa_engine_stop";
                case STOPPING -> "screen.mhwarfare.ground_station.alexa_engine_stopping";
                case FAILED, FUEL_STARVED -> "screen.mhwarfare.ground_station.alexa_engine_failed";
                default -> "screen.mhwarfare.ground_station.alexa_engine_start";
            };
            this.engineButton.m_93666_(Component.m_237115_(alexaEngineLabel));
        } else if (selectedIsHeavyStrike) {
            String fp1EngineLabel = switch (fp1Engine) {
                case STARTING -> selectedIsUj25
                        ? "screen.mhwarfare.ground_station.uj_25_engine_starting"
                        : selectedIsGeran3
                        ? "screen.mhwarfare.ground_station.geran_3_engine_starting"
                        : "screen.mhwarfare.ground_station.fp1_engine_starting";
                case IDLE, RUNNING -> "screen.mhwarfare.ground_station.engine_stop";
                case STOPPING -> selectedIsUj25
                        ? "screen.mhwarfare.ground_station.uj_25_engine_stopping"
                        : selectedIsGeran3
                        ? "screen.mhwarfare.ground_station.geran_3_engine_stopping"
                        : "screen.mhwarfare.ground_station.fp1_engine_stopping";
                default -> "screen.mhwarfare.ground_station.engine";
            };
            this.engineButton.m_93666_(Component.m_237115_(fp1EngineLabel));
        } else {
            this.engineButton.m_93666_(Component.m_237115_(
                    state == Sych1State.IDLE_ON_GROUND
                            ? "screen.mhwarfare.ground_station.engine_stop"
                            : "screen.mhwarfare.ground_station.engine"));
        }
        this.takeoffButton.f_93624_ = control;
        // Launch needs signal plus one of: a Sych1 idle on the ground or flying; a heavy strike on
        // the rail with a booster and an active engine; an Alexa on the rail with an active engine
        // and throttle of at least 82 percent; a Hornet or Lancet on the rail with an active
        // engine.
        this.takeoffButton.f_93623_ = hasSignal && ((selectedIsSych1 && (
                state == Sych1State.IDLE_ON_GROUND || state == Sych1State.FLYING))
                || (selectedIsHeavyStrike && fp1RailMounted && fp1HasBooster
                && fp1EngineActive)
                || (selectedIsAlexaSpatium && fp1RailMounted && fp1EngineActive
                && this.f_97732_.getHeavyThrottlePercent(selectedIndex) >= 82)
                || (selectedIsRailLaunchedElectric && fp1RailMounted && fp1EngineActive));
        // Label precedence: Hornet, Lancet, Alexa, then the heavy-strike variants in the order
        // isUJ25, isGeran3, isGeran2, otherwise FP1, and last the Sych1 land text while FLYING or
        // the takeoff text.
        this.takeoffButton.m_93666_(Component.m_237115_(
                selectedIsHornet
                        ? "screen.mhwarfare.ground_station.hornet_launch"
                        : selectedIsLancet
                        ? "screen.mhwarfare.ground_station.lancet_launch"
                        : selectedIsAlexaSpatium
                        ? "screen.mhwarfare.ground_station.alexa_launch"
                        : selectedIsHeavyStrike
                        ? this.f_97732_.isUJ25(selectedIndex)
                        ? "screen.mhwarfare.ground_station.uj_25_launch"
                        : this.f_97732_.isGeran3(selectedIndex)
                        ? "screen.mhwarfare.ground_station.geran_3_launch"
                        : this.f_97732_.isGeran2(selectedIndex)
                        ? "screen.mhwarfare.ground_station.geran_2_launch"
                        : "screen.mhwarfare.ground_station.fp1_launch"
                        : state == Sych1State.FLYING
                        ? "screen.mhwarfare.ground_station.land"
                        : "screen.mhwarfare.ground_station.takeoff"));
        // Alexa hides the gear button. For other drones it is enabled only while a Sych1 with
        // signal is flying.
        this.gearButton.f_93624_ = control && !selectedIsAlexaSpatium;
        this.gearButton.f_93623_ = !selectedIsAlexaSpatium && selectedIsSych1 && hasSignal
                && state == Sych1State.FLYING;
        this.gearButton.m_93666_(Component.m_237115_(
                this.f_97732_.hasSelectedDrone() && this.f_97732_.isGearRetracted(selectedIndex)
                        ? "screen.mhwarfare.ground_station.gear_down"
                        : "screen.mhwarfare.ground_station.gear"));
        this.terminalButton.f_93624_ = control;
        // The terminal is blocked for heavy-strike drones except the UJ25 variant; an Alexa counts
        // as allowed whatever the heavy-strike check says.
        this.terminalButton.f_93623_ = hasSignal && (selectedIsAlexaSpatium
                || !selectedIsHeavyStrike || this.f_97732_.isUJ25(selectedIndex));
        this.removeDroneButton.f_93624_ = control;
        this.removeDroneButton.f_93623_ = this.f_97732_.hasSelectedDrone();
        this.chargeButton.f_93624_ = this.activeTab == Tab.SERVICE;
        this.chargeButton.f_93623_ = this.f_97732_.canChargeSelected();
        this.repairButton.f_93624_ = this.activeTab == Tab.SERVICE;
        this.repairButton.f_93623_ = this.f_97732_.canRepairSelected();
        boolean map = this.activeTab == Tab.MAP;
        boolean flightComputerDrone = selectedIsSych1 || selectedIsHeavyStrike;
        GroundStationRouteClientState.RouteSnapshot route = selectedRoute();
        // The route snapshot decides the FP1 mode, so a mode that changed on the server replaces
        // the local value here.
        if (selectedIsHeavyStrike) {
            this.fp1MissionMode = route.fp1MissionMode();
        }
        // The altitude cap depends on the type flags and the mission mode, with 318 passed as the
        // base. routeAltitude is then clamped into -62 up to that cap.
        int routeAltitudeLimit = FP1GroundStationFlightAltitude.maximumFor(
                selectedIsHeavyStrike,
                selectedIsHeavyStrike && selectedIsGeran2,
                selectedIsHeavyStrike && selectedIsUj25,
                selectedIsHeavyStrike && selectedIsGeran3,
                this.fp1MissionMode,
                318);
        this.routeAltitude = Mth.m_14045_(this.routeAltitude, -62, routeAltitudeLimit);
        boolean hasWaypoints = !route.missionPoints().isEmpty();
        boolean hasStrikePoint = route.fp1StrikePoint() != null;
        // A usable flight plan is a strike point in STRIKE_POINT mode and waypoints otherwise.
        // Remove and clear accept either kind for a heavy strike, so a leftover plan from the
        // other mode can still be edited.
        boolean hasFlightPlan = selectedIsHeavyStrike
                ? (this.fp1MissionMode == FP1MissionMode.STRIKE_POINT
                ? hasStrikePoint : hasWaypoints)
                : hasWaypoints;
        boolean hasEditableMission = selectedIsHeavyStrike
                ? (hasWaypoints || hasStrikePoint) : hasWaypoints;
        this.autopilotButton.f_93624_ = map;
        this.autopilotButton.f_93623_ = flightComputerDrone
                && this.f_97732_.hasCommandSignal() && hasFlightPlan;
        this.autopilotButton.m_93666_(Component.m_237115_(route.enabled()
                ? "screen.mhwarfare.ground_station.autopilot_disable"
                : "screen.mhwarfare.ground_station.autopilot_enable"));
        this.removeWaypointButton.f_93624_ = map;
        this.removeWaypointButton.f_93623_ = flightComputerDrone
                && this.f_97732_.hasCommandSignal() && hasEditableMission;
        this.removeWaypointButton.m_93666_(Component.m_237115_(
                selectedIsHeavyStrike && this.fp1MissionMode == FP1MissionMode.STRIKE_POINT
                        && hasStrikePoint
                        ? "screen.mhwarfare.ground_station.strike_remove"
                        : "screen.mhwarfare.ground_station.route_remove"));
        this.clearRouteButton.f_93624_ = map;
        this.clearRouteButton.f_93623_ = flightComputerDrone
                && this.f_97732_.hasCommandSignal() && hasEditableMission;
        this.clearRouteButton.m_93666_(Component.m_237115_(
                selectedIsHeavyStrike
                        && this.fp1MissionMode == FP1MissionMode.STRIKE_POINT
                        ? "screen.mhwarfare.ground_station.plan_clear"
                        : "screen.mhwarfare.ground_station.route_clear"));
        this.missionCommandButton.f_93624_ = map && flightComputerDrone;
        this.missionCommandButton.f_93623_ = flightComputerDrone;
        this.missionCommandButton.m_93666_(
                selectedIsHeavyStrike ? fp1MissionModeLabel() : missionCommandLabel());
        // The parameter buttons adjust a radius, so heavy-strike drones hide them in STRIKE_POINT
        // mode.
        boolean fp1FlightRadius = !selectedIsHeavyStrike
                || this.fp1MissionMode == FP1MissionMode.FLIGHT;
        this.parameterDownButton.f_93624_ = map && flightComputerDrone && fp1FlightRadius;
        this.parameterDownButton.f_93623_ = flightComputerDrone && fp1FlightRadius;
        this.parameterDownButton.m_93666_(missionParameterLabel("-"));
        this.parameterUpButton.f_93624_ = map && flightComputerDrone && fp1FlightRadius;
        this.parameterUpButton.f_93623_ = flightComputerDrone && fp1FlightRadius;
        this.parameterUpButton.m_93666_(missionParameterLabel("+"));
        this.centerStationButton.f_93624_ = isMapTab();
        this.centerStationButton.f_93623_ = isMapTab();
        this.centerDroneButton.f_93624_ = map;
        // Center-on-drone needs the selected drone to be online and in the dimension the map
        // shows.
        this.centerDroneButton.f_93623_ = map && this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isOnline(selectedIndex)
                && this.f_97732_.getDroneDimension(selectedIndex).equals(mapDimension());
        // The UUID row is hidden on the radar tab, where that area shows site details.
        this.uuidField.f_93624_ = this.activeTab != Tab.RADAR;
        this.uuidConnectButton.f_93624_ = this.activeTab != Tab.RADAR;
    }

    /**
     * Parses the trimmed field text as a UUID and sends a connect packet with the station
     * position. A malformed string makes UUID.fromString throw IllegalArgumentException, which
     * only sets the validation text.
     */
    private void connectUuid() {
        try {
            UUID uuid = UUID.fromString(this.uuidField.m_94155_().trim());
            this.uuidValidation = Component.m_237119_();
            ModNetworking.sendToServer(new GroundStationConnectDroneC2SPacket(
                    uuid, this.f_97732_.getStationPos()));
        } catch (IllegalArgumentException exception) {
            this.uuidValidation = Component.m_237115_("screen.mhwarfare.uuid_invalid");
        }
    }

    /**
     * Key code 257 or 335 with the UUID field focused submits the UUID. Every other key except 256
     * goes to the field first and is consumed if the field handles it or m_94204_ reports true, so
     * typing does not reach the inherited key handling; 256 always falls through to the
     * superclass.
     */
    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        if ((keyCode == 257 || keyCode == 335)
                && this.uuidField != null && this.uuidField.m_93696_()) {
            connectUuid();
            return true;
        }
        if (keyCode != 256 && this.uuidField != null
                && (this.uuidField.m_7933_(keyCode, scanCode, modifiers) || this.uuidField.m_94204_())) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Fills and frames the panel and the lower status box, draws the UUID caption and any
     * validation text outside the radar tab, renders the active tab, then calls
     * restoreReadableWidgetRenderState.
     */
    @Override
    protected void m_7286_(final GuiGraphics graphics,
                           final float partialTick,
                           final int mouseX,
                           final int mouseY) {
        graphics.m_280509_(this.f_97735_, this.f_97736_,
                this.f_97735_ + this.f_97726_,
                this.f_97736_ + this.f_97727_, -15262686);
        renderBorder(graphics, this.f_97735_, this.f_97736_, this.f_97726_,
                this.f_97727_, -10589579);
        graphics.m_280509_(this.f_97735_ + 171, this.f_97736_ + 340,
                this.f_97735_ + 349, this.f_97736_ + 438, -14670291);
        renderBorder(graphics, this.f_97735_ + 171, this.f_97736_ + 340, 178, 98,
                -11773595);
        if (this.activeTab != Tab.RADAR) {
            drawAbsolute(graphics, Component.m_237115_("screen.mhwarfare.ground_station.uuid_label"),
                    this.f_97735_ + 8, this.f_97736_ + 304, -6310719);
            if (this.uuidValidation.getString().length() > 0) {
                drawAbsolute(graphics, this.uuidValidation,
                        this.f_97735_ + 300, this.f_97736_ + 304, -39322);
            }
        }

        switch (this.activeTab) {
            case CONTROL -> renderControlTab(graphics);
            case MAP -> renderMapTab(graphics);
            case RADAR -> renderRadarTab(graphics, partialTick);
            case SERVICE -> renderServiceTab(graphics);
        }
        restoreReadableWidgetRenderState();
    }

    /**
     * Control tab: the fleet list on the left and a telemetry card for the selected drone, with
     * rows placed at fixed y offsets from the panel top through drawTelemetryLine.
     */
    private void renderControlTab(final GuiGraphics graphics) {
        renderFleetList(graphics, true);
        int selectedIndex = this.f_97732_.getSelectedIndex();
        if (!this.f_97732_.hasSelectedDrone()) {
            drawCentered(graphics, "screen.mhwarfare.ground_station.no_drones",
                    359, 146, -34953);
            return;
        }

        int cardX = this.f_97735_ + 206;
        int cardY = this.f_97736_ + 44;
        graphics.m_280509_(cardX, cardY, this.f_97735_ + 512, this.f_97736_ + 270, -14406862);
        renderBorder(graphics, cardX, cardY, 306, 226, -11773595);
        drawAbsolute(graphics, Component.m_237110_(
                        "screen.mhwarfare.ground_station.selected", droneName(selectedIndex)),
                cardX + 8, cardY + 8, -10036753);
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.state", 66,
                Component.m_237115_(stateKey(this.f_97732_.getState(selectedIndex))));
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.position", 79,
                this.f_97732_.getX(selectedIndex), this.f_97732_.getY(selectedIndex),
                this.f_97732_.getZ(selectedIndex));
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.dimension", 92,
                shortDimension(this.f_97732_.getDroneDimension(selectedIndex)));
        // Fiber state 0 shows the radio signal percent instead. Otherwise 2 reads connected, 3
        // reads broken, and any other value reads disconnected.
        if (this.f_97732_.getFiberState(selectedIndex) != 0) {
            drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.fiber_link", 105,
                    Component.m_237115_(switch (this.f_97732_.getFiberState(selectedIndex)) {
                        case 2 -> "hud.mhwarfare.fiber.connected";
                        case 3 -> "hud.mhwarfare.fiber.broken";
                        default -> "hud.mhwarfare.fiber.disconnected";
                    }));
        } else {
            drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.signal", 105,
                    this.f_97732_.getSignalPercent(selectedIndex));
        }
        // A Sych1 shows its health rounded as a condition value; other types show health against
        // maximum with one decimal.
        if (this.f_97732_.isSych1(selectedIndex)) {
            drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.service_condition", 130,
                    Math.round(this.f_97732_.getHealth(selectedIndex)));
        } else {
            drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.health", 130,
                    format(this.f_97732_.getHealth(selectedIndex)),
                    format(this.f_97732_.getMaximumHealth(selectedIndex)));
        }
        // Heavy-strike and Alexa types label the same percentage as fuel instead of battery.
        drawTelemetryLine(graphics, this.f_97732_.isHeavyStrike(selectedIndex)
                        || this.f_97732_.isAlexaSpatium(selectedIndex)
                        ? "screen.mhwarfare.ground_station.fuel"
                        : "screen.mhwarfare.ground_station.battery", 143,
                this.f_97732_.getBatteryPercent(selectedIndex));
        renderProgressBar(graphics, cardX + 8, this.f_97736_ + 117, 290,
                this.f_97732_.getSignalPercent(selectedIndex), -11482881);
        renderProgressBar(graphics, cardX + 8, this.f_97736_ + 155, 290,
                this.f_97732_.getBatteryPercent(selectedIndex), -11151239);
        // A heavy strike gets the mission workflow block; other types with expanded telemetry get
        // flight data in the same rows.
        if (this.f_97732_.isHeavyStrike(selectedIndex)) {
            renderFp1MissionWorkflow(graphics, selectedIndex);
        } else if (this.f_97732_.hasExpandedFlightTelemetry(selectedIndex)) {
            renderExpandedFlightTelemetry(graphics, selectedIndex);
        }

        // Command readiness follows the signal percent alone; anything above zero reads as ready.
        drawAbsolute(graphics, Component.m_237115_(
                        this.f_97732_.getSignalPercent(selectedIndex) > 0
                                ? "screen.mhwarfare.ground_station.command_ready"
                                : "screen.mhwarfare.ground_station.command_no_signal"),
                cardX + 8, this.f_97736_ + 238,
                this.f_97732_.getSignalPercent(selectedIndex) > 0 ? -11141256 : -34953);
    }

    /**
     * Flight values arrive in tenths and are divided by 10 and printed with one decimal; for
     * example, a pitch of -37 tenths shows as -3.7.
     */
    private void renderExpandedFlightTelemetry(
            final GuiGraphics graphics,
            final int selectedIndex) {
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.flight_speed", 170,
                this.f_97732_.getFlightSpeedKmh(selectedIndex),
                format(this.f_97732_.getFlightVerticalSpeedTenthsKmh(selectedIndex) / 10.0D));
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.flight_power", 183,
                this.f_97732_.getFlightThrottlePercent(selectedIndex),
                this.f_97732_.getFlightMotorSpoolPercent(selectedIndex));
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.flight_attitude", 196,
                format(this.f_97732_.getFlightPitchTenths(selectedIndex) / 10.0D),
                format(this.f_97732_.getFlightRollTenths(selectedIndex) / 10.0D));
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.flight_navigation", 209,
                this.f_97732_.getFlightHeadingDegrees(selectedIndex),
                this.f_97732_.getY(selectedIndex));
        drawTelemetryLine(graphics, "screen.mhwarfare.ground_station.flight_status", 222,
                Component.m_237115_(flightEngineStateKey(
                        this.f_97732_.getFp1EngineState(selectedIndex))),
                Component.m_237115_(this.f_97732_.isFp1LaunchLocked(selectedIndex)
                        ? "screen.mhwarfare.ground_station.flight_rail.locked"
                        : "screen.mhwarfare.ground_station.flight_rail.free"));
    }

    /**
     * The cue bar and status line take the issue color when an issue exists and the workflow color
     * otherwise. The remaining rows show autopilot state and phase, the active target, speed and
     * throttle, altitudes, and distance with ETA.
     */
    private void renderFp1MissionWorkflow(
            final GuiGraphics graphics,
            final int selectedIndex) {
        FP1MissionWorkflowState workflow =
                this.f_97732_.getFp1WorkflowState(selectedIndex);
        FP1MissionIssue issue = this.f_97732_.getFp1MissionIssue(selectedIndex);
        FP1AutopilotPhase phase = this.f_97732_.getFp1AutopilotPhase(selectedIndex);
        int statusColor = fp1WorkflowColor(workflow);
        int issueColor = fp1IssueColor(issue);
        int cueColor = issue == FP1MissionIssue.NONE ? statusColor : issueColor;
        graphics.m_280509_(this.f_97735_ + 210, this.f_97736_ + 168,
                this.f_97735_ + 212, this.f_97736_ + 236, cueColor);

        drawColoredTelemetryLine(graphics,
                "screen.mhwarfare.ground_station.fp1_workflow_status", 170,
                cueColor, Component.m_237115_(fp1WorkflowKey(workflow)),
                Component.m_237115_(fp1IssueKey(issue)));
        drawTelemetryLine(graphics,
                "screen.mhwarfare.ground_station.fp1_autopilot_status", 181,
                Component.m_237115_(this.f_97732_.isFp1AutopilotEnabled(selectedIndex)
                        ? "screen.mhwarfare.ground_station.autopilot_active"
                        : "screen.mhwarfare.ground_station.autopilot_standby"),
                Component.m_237115_(fp1PhaseKey(phase)));
        if (this.f_97732_.hasFp1ActiveTargetPosition(selectedIndex)) {
            drawTelemetryLine(graphics,
                    "screen.mhwarfare.ground_station.fp1_active_target_coords", 192,
                    fp1ActiveTargetLabel(selectedIndex),
                    this.f_97732_.getFp1ActiveTargetX(selectedIndex),
                    this.f_97732_.getFp1ActiveTargetY(selectedIndex),
                    this.f_97732_.getFp1ActiveTargetZ(selectedIndex));
        } else {
            drawTelemetryLine(graphics,
                    "screen.mhwarfare.ground_station.fp1_active_target", 192,
                    fp1ActiveTargetLabel(selectedIndex));
        }
        drawTelemetryLine(graphics,
                "screen.mhwarfare.ground_station.fp1_speed_throttle", 203,
                this.f_97732_.getHeavySpeedKmh(selectedIndex),
                this.f_97732_.getHeavyThrottlePercent(selectedIndex));
        // A negative AGL or distance means unknown and is shown with a placeholder text.
        int agl = this.f_97732_.getHeavyAglBlocks(selectedIndex);
        drawTelemetryLine(graphics,
                "screen.mhwarfare.ground_station.fp1_altitudes", 214,
                this.f_97732_.getY(selectedIndex),
                agl < 0
                        ? Component.m_237115_(
                        "screen.mhwarfare.ground_station.fp1_value_unknown")
                        : Component.m_237113_(Integer.toString(agl)));
        int activeDistance = this.f_97732_.getFp1ActiveDistanceBlocks(selectedIndex);
        int etaSeconds = this.f_97732_.getFp1EtaSeconds(selectedIndex);
        drawTelemetryLine(graphics,
                "screen.mhwarfare.ground_station.fp1_distance_eta", 225,
                activeDistance < 0
                        ? Component.m_237115_(
                        "screen.mhwarfare.ground_station.fp1_value_unknown")
                        : Component.m_237110_(
                        "screen.mhwarfare.ground_station.fp1_blocks_value",
                        activeDistance),
                Component.m_237113_(formatMissionEta(etaSeconds)));
    }

    /**
     * Kind 1 is a waypoint target, kind 2 the strike point, and anything else means no target. The
     * total is raised to at least the ordinal, so ordinal 5 with a total of 3 reads 5 of 5.
     */
    private Component fp1ActiveTargetLabel(final int selectedIndex) {
        int kind = this.f_97732_.getFp1ActiveTargetKind(selectedIndex);
        int ordinal = this.f_97732_.getFp1ActiveTargetOrdinal(selectedIndex);
        int total = this.f_97732_.getFp1MissionElementCount(selectedIndex);
        if (kind == 1) {
            return Component.m_237110_(
                    "screen.mhwarfare.ground_station.fp1_target_waypoint",
                    ordinal, Math.max(ordinal, total));
        }
        if (kind == 2) {
            return Component.m_237110_(
                    "screen.mhwarfare.ground_station.fp1_target_strike",
                    ordinal, Math.max(ordinal, total));
        }
        return Component.m_237115_(
                "screen.mhwarfare.ground_station.fp1_target_none");
    }

    /**
     * The key is built from the lowercased enum name using Locale.ROOT, so every constant needs a
     * matching key; CRUISE, for example, gives the fp1_workflow.cruise key.
     */
    private static String fp1WorkflowKey(final FP1MissionWorkflowState state) {
        return "screen.mhwarfare.ground_station.fp1_workflow."
                + state.name().toLowerCase(Locale.ROOT);
    }

    private static String fp1PhaseKey(final FP1AutopilotPhase phase) {
        return "screen.mhwarfare.ground_station.fp1_phase."
                + phase.name().toLowerCase(Locale.ROOT);
    }

    private static String fp1IssueKey(final FP1MissionIssue issue) {
        return "screen.mhwarfare.ground_station.fp1_issue."
                + issue.name().toLowerCase(Locale.ROOT);
    }

    /**
     * These switches over enums have no default, so adding a constant makes the code fail to
     * compile until it is given a color.
     */
    private static int fp1WorkflowColor(final FP1MissionWorkflowState state) {
        return switch (state) {
            case OFFLINE -> -8550512;
            case READY -> -9187329;
            case ENGINE_STARTING, ENGINE_READY -> -9187329;
            case LAUNCH_READY -> -10295670;
            case BOOST -> -23743;
            case CLIMB, CRUISE, APPROACH, TERMINAL -> -10406;
            case COMPLETE -> -11147910;
            case ABORTED, FAILED -> -39322;
        };
    }

    private static int fp1IssueColor(final FP1MissionIssue issue) {
        return switch (issue) {
            case NONE -> -11147910;
            case NO_MISSION, AUTOPILOT_STANDBY -> -10406;
            case ENGINE_NOT_READY, LAUNCHER_NOT_READY, BOOSTER_MISSING -> -23743;
            case FUEL_EMPTY, ENGINE_FAILED, CRASHED, ABORTED -> -39322;
            case OFFLINE -> -8550512;
        };
    }

    /**
     * A negative value means no ETA. Hours appear only when non-zero: 125 seconds gives 02:05 and
     * 3725 gives 1:02:05.
     */
    private static String formatMissionEta(final int seconds) {
        if (seconds < 0) {
            return "--:--";
        }
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int remainingSeconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                    hours, minutes, remainingSeconds);
        }
        return String.format(Locale.ROOT, "%02d:%02d",
                minutes, remainingSeconds);
    }

    /**
     * Draws the visible window of fleet rows. The scroll offset is re-clamped on every frame so
     * that it stays valid if the drone count has changed. Each row shows a status dot (online with
     * signal, online without signal, or offline), the name and, when showBattery is set, the
     * battery percent or an off label.
     */
    private void renderFleetList(final GuiGraphics graphics, final boolean showBattery) {
        int x = this.f_97735_ + 8;
        int y = this.f_97736_ + 44;
        int width = 190;
        int height = 226;
        graphics.m_280509_(x, y, x + width, y + height, -14670291);
        renderBorder(graphics, x, y, width, height, -11773595);
        if (this.f_97732_.getDroneCount() == 0) {
            drawAbsolute(graphics, Component.m_237115_("screen.mhwarfare.ground_station.empty_fleet"),
                    x + 8, y + 10, -14249);
            return;
        }

        int maximumScroll = maximumFleetScroll();
        this.fleetScrollOffset = Mth.m_14045_(this.fleetScrollOffset, 0, maximumScroll);
        int lastExclusive = Math.min(this.f_97732_.getDroneCount(),
                this.fleetScrollOffset + FLEET_VISIBLE_ROWS);
        for (int index = this.fleetScrollOffset; index < lastExclusive; index++) {
            int rowY = y + 4 + (index - this.fleetScrollOffset) * 20;
            boolean selected = index == this.f_97732_.getSelectedIndex();
            int background = selected ? -13085078 : -13946053;
            graphics.m_280509_(x + 4, rowY, x + width - 4, rowY + 18, background);
            graphics.m_280509_(x + 7, rowY + 6, x + 11, rowY + 10,
                    this.f_97732_.isOnline(index)
                            ? (this.f_97732_.getSignalPercent(index) > 0 ? -11141256 : -14249)
                            : -43691);
            drawAbsolute(graphics, Component.m_237113_(droneName(index)), x + 16, rowY + 5,
                    selected ? -1 : -2761501);
            if (showBattery) {
                Component battery = this.f_97732_.isOnline(index)
                        ? Component.m_237110_("hud.mhwarfare.percent_value",
                        this.f_97732_.getBatteryPercent(index))
                        : Component.m_237115_("hud.mhwarfare.off");
                drawAbsolute(graphics, battery, x + width - 32, rowY + 5,
                        this.f_97732_.isOnline(index) ? -4668724 : -34953);
            }
        }

        // The scrollbar thumb is sized to the share of visible rows, at least 18 pixels. With 22
        // drones the thumb is 218*11/22 = 109 pixels, the maximum scroll is 11 and the travel is
        // 109, so at offset 5 the thumb top sits 109*5/11 = 49 pixels down.
        if (maximumScroll > 0) {
            int trackTop = y + 4;
            int trackHeight = 218;
            int thumbHeight = Math.max(18,
                    trackHeight * FLEET_VISIBLE_ROWS / this.f_97732_.getDroneCount());
            int thumbTravel = trackHeight - thumbHeight;
            int thumbTop = trackTop + thumbTravel * this.fleetScrollOffset / maximumScroll;
            graphics.m_280509_(x + width - 4, trackTop, x + width - 2,
                    trackTop + trackHeight, -15394273);
            graphics.m_280509_(x + width - 4, thumbTop, x + width - 2,
                    thumbTop + thumbHeight, -10036753);
        }
    }

    /**
     * Returns the station whose id matches selectedRadarId. If none matches, it selects and
     * returns the first station, so calling it can change selectedRadarId; it returns null only
     * when there are no stations.
     */
    private RadarSnapshot.Station selectedRadar() {
        List<RadarSnapshot.Station> stations = this.f_97732_.radarSnapshot().stations();
        for (RadarSnapshot.Station station : stations) {
            if (station.id() == this.selectedRadarId) return station;
        }
        if (stations.isEmpty()) return null;
        this.selectedRadarId = stations.get(0).id();
        return stations.get(0);
    }

    /**
     * Moves to the next station in list order, wrapping at the end, and fits the view to it. An id
     * not in the list counts as index 0, so the second station is chosen; with three stations,
     * index 2 wraps to 0.
     */
    private void cycleRadar() {
        List<RadarSnapshot.Station> stations = this.f_97732_.radarSnapshot().stations();
        if (stations.isEmpty()) return;
        int current = 0;
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).id() == this.selectedRadarId) current = i;
        }
        this.selectedRadarId = stations.get((current + 1) % stations.size()).id();
        fitRadar();
    }

    /**
     * Centers on the selected station at the fixed radar zoom 0.012 and starts the zoom settle
     * delay, so terrain is not requested while the view is still changing.
     */
    private void fitRadar() {
        RadarSnapshot.Station selected = selectedRadar();
        if (selected == null) return;
        this.mapCenterWorldX = selected.x();
        this.mapCenterWorldZ = selected.z();
        this.mapZoom = 0.012D;
        this.terrainDirty = true;
        this.terrainZoomSettleTicks = TERRAIN_ZOOM_SETTLE_TICKS;
    }

    /**
     * Approximates a world-space circle with 96 chords, projecting each point through mapScreenX/Y
     * so the circle scales with zoom. It starts at angle 0 and closes on the same point when i
     * reaches 96.
     */
    private void radarCircle(MapOverlayBatch batch, double cx, double cz, double radius, int color) {
        int px = mapScreenX(cx + radius);
        int py = mapScreenY(cz);
        for (int i = 1; i <= 96; i++) {
            double angle = Math.PI * 2.0D * i / 96.0D;
            int nx = mapScreenX(cx + Math.cos(angle) * radius);
            int ny = mapScreenY(cz + Math.sin(angle) * radius);
            batch.line(px, py, nx, ny, color);
            px = nx;
            py = ny;
        }
    }

    /**
     * Draws the terrain with a fill over it, then stations and contacts as batched geometry, then
     * contact labels as text, the frame, the scale and the site details below the map. Time is the
     * client world time plus partialTick when a world exists, otherwise the snapshot tick. The
     * snapshot counts as stale when it arrived more than 40 ticks ago; with no receive tick or no
     * world the age defaults to 1000, which is always stale.
     */
    private void renderRadarTab(GuiGraphics graphics, float partialTick) {
        int left = this.f_97735_ + MAP_LEFT, top = this.f_97736_ + MAP_TOP;
        int right = this.f_97735_ + MAP_RIGHT, bottom = this.f_97736_ + ACTION_Y - 12;
        graphics.m_280509_(left, top, right, bottom, -15853287);
        enableResponsiveScissor(graphics, left + 1, top + 1, right - 1, bottom - 1);
        renderTerrain(graphics, left, top, right, bottom, mapCenterX(), mapCenterZ());
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, 1074798614);
        graphics.m_280262_();
        RadarSnapshot frame = this.f_97732_.radarSnapshot();
        RadarSnapshot.Station selected = selectedRadar();
        double clientTime = this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? (double) this.f_96541_.f_91073_.m_46467_() + partialTick : frame.tick();
        double receivedAge = this.f_97732_.radarReceivedTick() != Long.MIN_VALUE
                && this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? Math.max(0.0D, clientTime - this.f_97732_.radarReceivedTick()) : 1000.0D;
        boolean stale = receivedAge > 40.0D;
        // serverTime never runs behind the snapshot tick, so contact ages and bearing advances are
        // never negative.
        double serverTime = Math.max(frame.tick(), clientTime);
        // Radar rings, beams and contacts are collected into one overlay batch.
        MapOverlayBatch batch = new MapOverlayBatch(
                graphics.m_280168_().m_85850_().m_252922_(), left, top, right, bottom);
        for (RadarSnapshot.Station radar : frame.stations()) {
            boolean focus = selected != null && radar.id() == selected.id();
            // Station color: destroyed when health is 0 or less, live when active and not stale,
            // otherwise idle.
            int color = radar.health() <= 0 ? -3769758
                    : (radar.active() && !stale ? -9643105 : -8811644);
            if (focus) {
                // The focused station gets range rings and a crosshair; others a single outline.
                for (int ring = 1; ring <= 4; ring++) {
                    // Four range rings at 3000, 6000, 9000 and 12000 blocks, a separate ring at
                    // 8000, and a cross reaching 12000 blocks each way.
                    radarCircle(batch, radar.x(), radar.z(), 12000.0D * ring / 4.0D, -2140823680);
                }
                radarCircle(batch, radar.x(), radar.z(), 8000.0D, -4544155);
                batch.line(mapScreenX(radar.x() - 12000.0D), mapScreenY(radar.z()),
                        mapScreenX(radar.x() + 12000.0D), mapScreenY(radar.z()), 1080006776);
                batch.line(mapScreenX(radar.x()), mapScreenY(radar.z() - 12000.0D),
                        mapScreenX(radar.x()), mapScreenY(radar.z() + 12000.0D), 1080006776);
            } else {
                radarCircle(batch, radar.x(), radar.z(), 12000.0D, 1078489696);
            }
            if (radar.active() && !stale) {
                // The snapshot bearing is advanced one degree per tick elapsed since the snapshot
                // and wrapped, then passed through RadarVisualRotation to get the drawn angle.
                double authoritativeBearing = RadarMath.wrap(
                        radar.bearing() + Math.max(0.0D, serverTime - frame.tick()) * 1.0D);
                double bearing = RadarVisualRotation.angle(
                        this.f_96541_.f_91073_, radar.id(), authoritativeBearing, true);
                // Nine beam lines trail the bearing in 2-degree steps. The leading line has alpha
                // 210 and trailing line n has alpha 65 - 6n, so n = 8 gives 17. X uses sin and Z
                // uses -cos, so bearing 0 points toward negative Z, which is up on the map.
                for (int trail = 8; trail >= 0; trail--) {
                    double angle = Math.toRadians(bearing - trail * 2.0D);
                    int beamColor = ((trail == 0 ? 210 : 65 - trail * 6) << 24) | 0x58EF96;
                    batch.line(mapScreenX(radar.x()), mapScreenY(radar.z()),
                            mapScreenX(radar.x() + Math.sin(angle) * 12000.0D),
                            mapScreenY(radar.z() - Math.cos(angle) * 12000.0D), beamColor);
                }
            }
            // Each station marker is three nested squares: a frame, the status color and a center
            // dot.
            int x = mapScreenX(radar.x()), y = mapScreenY(radar.z());
            batch.solidQuad(x - 4, y - 4, x + 5, y + 5, -15392485);
            batch.solidQuad(x - 3, y - 3, x + 4, y + 4, color);
            batch.solidQuad(x - 1, y - 1, x + 2, y + 2, -15261158);
        }
        // Contacts 360 or more ticks old are dropped, and alpha fades linearly from 230, so age
        // 180 gives 115. Large contacts are 7 pixels square and others 5.
        for (RadarSnapshot.Contact contact : frame.contacts()) {
            double age = Math.max(0.0D, serverTime - contact.observedAt());
            if (age >= 360.0D) continue;
            int x = mapScreenX(contact.x()), y = mapScreenY(contact.z());
            int alpha = (int) (230.0D * (1.0D - age / 360.0D));
            int color = (alpha << 24) | (contact.friendly() ? 7071487 : 16762211);
            int size = contact.large() ? 3 : 2;
            batch.solidQuad(x - size, y - size, x + size + 1, y + size + 1,
                    color);
        }
        // The geometry is flushed before the text pass so the labels draw over the markers.
        batch.flush();
        for (RadarSnapshot.Contact contact : frame.contacts()) {
            double age = Math.max(0.0D, serverTime - contact.observedAt());
            int x = mapScreenX(contact.x()), y = mapScreenY(contact.z());
            // Labels are skipped near the edges so their text stays inside the map. The age shown
            // is age divided by 20, truncated, with an s suffix; age 130 shows 6s.
            if (age >= 360.0D || x < left || x > right - 40 || y < top + 12 || y > bottom - 22) {
                continue;
            }
            drawAbsolute(graphics,
                    Component.m_237113_("#" + contact.id() + " " + (int) (age / 20.0D) + "s"),
                    x + 5, y - 4, -3218997);
        }
        graphics.m_280618_();
        renderBorder(graphics, left, top, right - left, bottom - top, -10254475);
        renderMapScale(graphics, right, bottom);

        // The summary switches to a waiting text when the snapshot is stale, still passing the
        // station and contact counts.
        drawAbsolute(graphics, Component.m_237110_(stale
                        ? "screen.mhwarfare.radar.waiting" : "screen.mhwarfare.radar.summary",
                frame.stations().size(), frame.contacts().size()), this.f_97735_ + 268, this.f_97736_ + ACTION_Y + 6, -5777733);
        if (selected == null) {
            drawAbsolute(graphics, Component.m_237115_("screen.mhwarfare.radar.no_radars"),
                    left, this.f_97736_ + 314, -1785981);
        } else {
            drawAbsolute(graphics, Component.m_237110_("screen.mhwarfare.radar.site", selected.id(),
                            (int) selected.x(), (int) selected.z(), selected.health()),
                    left, this.f_97736_ + 314, -3482161);
            String state = selected.health() <= 0 ? "broken" : (selected.active() ? "running" : "stopped");
            drawAbsolute(graphics, Component.m_237115_("screen.mhwarfare.radar." + state),
                    left, this.f_97736_ + 327, -5584459);
            drawAbsolute(graphics, Component.m_237110_("screen.mhwarfare.radar.pending", selected.pending()),
                    left + 160, this.f_97736_ + 327, -5584459);
        }
        int legendY = this.f_97736_ + 351;
        // The legend is wrapped to 150 pixels and stops once a line would start below y + 430;
        // below MIN_MAP_ZOOM it shows the cached-map text instead.
        for (FormattedCharSequence line : this.f_96547_.m_92923_(
                Component.m_237115_(mapZoom < MIN_MAP_ZOOM
                        ? "screen.mhwarfare.radar.cached_map"
                        : "screen.mhwarfare.radar.legend"), 150)) {
            if (legendY > this.f_97736_ + 430) break;
            graphics.m_280649_(this.f_96547_, line, this.f_97735_ + 356, legendY, -4930375, false);
            legendY += 10;
        }
    }

    /**
     * Map tab: terrain, route, station and controller markers and drone markers, then header and
     * footer bars with the map status, scale, tile coverage, LOD and the route and mission
     * summaries.
     */
    private void renderMapTab(final GuiGraphics graphics) {
        int left = this.f_97735_ + MAP_LEFT;
        int top = this.f_97736_ + MAP_TOP;
        int right = this.f_97735_ + MAP_RIGHT;
        int bottom = this.f_97736_ + MAP_BOTTOM;
        graphics.m_280509_(left, top, right, bottom, -15656928);
        renderBorder(graphics, left, top, MAP_RIGHT - MAP_LEFT, MAP_BOTTOM - MAP_TOP, -11770504);
        enableResponsiveScissor(graphics, left + 1, top + 1, right - 1, bottom - 1);

        int centerX = mapCenterX();
        int centerZ = mapCenterZ();
        renderTerrain(graphics, left, top, right, bottom, centerX, centerZ);
        renderRoute(graphics, left, top, right, bottom, centerX, centerZ);
        renderMapReferenceMarkers(graphics, left, top, right, bottom, centerX, centerZ);
        int droneMarkerCount = 0;
        // At most 120 drones are drawn, matching the marker scratch arrays and DRONE_MAP_LABELS.
        int droneCount = Math.min(this.f_97732_.getDroneCount(), 120);
        int selectedIndex = this.f_97732_.getSelectedIndex();
        String currentDimension = mapDimension();
        MapOverlayBatch markerBatch = new MapOverlayBatch(
                graphics.m_280168_().m_85850_().m_252922_(), left, top, right, bottom);
        for (int index = 0; index < droneCount; index++) {
            // Only online drones in the map's dimension that lie at least 4 pixels inside the map
            // edges get a marker.
            if (!this.f_97732_.isOnline(index)
                    || !this.f_97732_.getDroneDimension(index).equals(currentDimension)) {
                continue;
            }
            int pointX = mapScreenX(this.f_97732_.getX(index) + 0.5D);
            int pointY = mapScreenY(this.f_97732_.getZ(index) + 0.5D);
            if (pointX < left + 4 || pointX >= right - 4
                    || pointY < top + 4 || pointY >= bottom - 4) {
                continue;
            }
            boolean selected = index == selectedIndex;
            int color = selected
                    ? FP1_ROUTE_ACTIVE_COLOR
                    : this.f_97732_.getSignalPercent(index) > 0 ? -11141256 : -34953;
            // The selected drone gets an extra 11-pixel outline built from four thin quads.
            if (selected) {
                markerBatch.solidQuad(pointX - 5, pointY - 5, pointX + 6, pointY - 4, color);
                markerBatch.solidQuad(pointX - 5, pointY + 5, pointX + 6, pointY + 6, color);
                markerBatch.solidQuad(pointX - 5, pointY - 4, pointX - 4, pointY + 5, color);
                markerBatch.solidQuad(pointX + 5, pointY - 4, pointX + 6, pointY + 5, color);
            }
            markerBatch.solidQuad(pointX - 4, pointY - 4, pointX + 5, pointY + 5,
                    -16184304);
            markerBatch.solidQuad(pointX - 2, pointY - 2, pointX + 3, pointY + 3, color);
            // Positions are kept so that labels can be drawn after the marker batch is flushed.
            this.droneMapScreenX[droneMarkerCount] = pointX;
            this.droneMapScreenY[droneMarkerCount] = pointY;
            this.droneMapColor[droneMarkerCount] = color;
            this.droneMapFleetIndex[droneMarkerCount] = index;
            droneMarkerCount++;
        }
        markerBatch.flush();
        for (int marker = 0; marker < droneMarkerCount; marker++) {
            int fleetIndex = this.droneMapFleetIndex[marker];
            drawAbsolute(graphics, DRONE_MAP_LABELS[fleetIndex],
                    this.droneMapScreenX[marker] + 6, this.droneMapScreenY[marker] - 4,
                    this.droneMapColor[marker]);
        }
        graphics.m_280618_();

        graphics.m_280509_(left + 2, top + 2, right - 2, top + 35, -1072687331);
        graphics.m_280509_(left + 2, bottom - 16, right - 2, bottom - 2, -1072687331);
        drawAbsolute(graphics, Component.m_237110_("screen.mhwarfare.ground_station.map_status",
                        centerX, centerZ, format(this.mapZoom)),
                left + 6, bottom - 13, -4668724);
        renderMapScale(graphics, right, bottom);
        TerrainCoverage coverage = terrainCoverage();
        Component coverageStatus = mapCoverageLabel(coverage);
        int coverageColor = mapCoverageColor(coverage);
        int coverageX = right - 6 - this.f_96547_.m_92852_(coverageStatus);
        drawAbsolute(graphics, coverageStatus, coverageX, bottom - 13, coverageColor);
        // The LOD label is centered and drawn only when it leaves 8 pixels of room to the status
        // text on its left and to the coverage text on its right.
        Component lodStatus = mapLodLabel();
        int lodWidth = this.f_96547_.m_92852_(lodStatus);
        int lodX = (left + right - lodWidth) / 2;
        Component statusPrefix = Component.m_237110_(
                "screen.mhwarfare.ground_station.map_status",
                centerX, centerZ, format(this.mapZoom));
        int statusRight = left + 6 + this.f_96547_.m_92852_(statusPrefix);
        if (lodX > statusRight + 8 && lodX + lodWidth < coverageX - 8) {
            drawAbsolute(graphics, lodStatus, lodX, bottom - 13, -7607811);
        }
        drawAbsolute(graphics, Component.m_237115_("screen.mhwarfare.ground_station.map_hint"),
                left + 6, top + 6, -10036753);
        GroundStationRouteClientState.RouteSnapshot route = selectedRoute();
        boolean heavyStrikeSelected = this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex());
        // For a heavy strike the count is the remaining points (points minus the clamped active
        // index) plus one for a set strike point, out of 128; other drones show all points out of
        // 16. For example, 5 points with active index 2 and a strike point give 4.
        int routeStepCount = route.missionPoints().size();
        int routeMaximum = heavyStrikeSelected ? 128 : 16;
        if (heavyStrikeSelected) {
            int completed = Mth.m_14045_(route.activeIndex(), 0, routeStepCount);
            routeStepCount -= completed;
            if (route.fp1MissionMode() == FP1MissionMode.STRIKE_POINT
                    && route.fp1StrikePoint() != null) {
                routeStepCount++;
            }
        }
        drawAbsolute(graphics, Component.m_237110_(
                        "screen.mhwarfare.ground_station.route_status",
                        routeStepCount, routeMaximum, this.routeAltitude,
                        route.enabled()
                                ? Component.m_237115_("screen.mhwarfare.ground_station.autopilot_active")
                                : Component.m_237115_("screen.mhwarfare.ground_station.autopilot_standby")),
                left + 6, top + 19, route.enabled() ? -11141256 : -14249);
        // Heavy strike in STRIKE_POINT mode shows the strike coordinates or an empty notice, with
        // variant-specific keys. Heavy strike in flight mode shows the soft radius and altitude.
        // Other drones show the command, radius, wait time and target speed.
        Component mission;
        if (heavyStrikeSelected
                && route.fp1MissionMode() == FP1MissionMode.STRIKE_POINT) {
            BlockPos strikePoint = route.fp1StrikePoint();
            boolean geran2Selected = this.f_97732_.isGeran2(this.f_97732_.getSelectedIndex());
            boolean geran3Selected = this.f_97732_.isGeran3(this.f_97732_.getSelectedIndex());
            boolean uj25Selected = this.f_97732_.isUJ25(this.f_97732_.getSelectedIndex());
            String missingKey = uj25Selected
                    ? "screen.mhwarfare.ground_station.uj_25_strike_config_empty"
                    : geran3Selected
                    ? "screen.mhwarfare.ground_station.geran_3_strike_config_empty"
                    : geran2Selected
                    ? "screen.mhwarfare.ground_station.geran_2_strike_config_empty"
                    : "screen.mhwarfare.ground_station.fp1_strike_config_empty";
            String configuredKey = uj25Selected
                    ? "screen.mhwarfare.ground_station.uj_25_strike_config"
                    : geran3Selected
                    ? "screen.mhwarfare.ground_station.geran_3_strike_config"
                    : geran2Selected
                    ? "screen.mhwarfare.ground_station.geran_2_strike_config"
                    : "screen.mhwarfare.ground_station.fp1_strike_config";
            mission = strikePoint == null
                    ? Component.m_237115_(missingKey)
                    : Component.m_237110_(configuredKey,
                    strikePoint.m_123341_(), strikePoint.m_123342_(), strikePoint.m_123343_());
        } else if (heavyStrikeSelected) {
            boolean uj25Selected = this.f_97732_.isUJ25(this.f_97732_.getSelectedIndex());
            boolean geran3Selected = this.f_97732_.isGeran3(this.f_97732_.getSelectedIndex());
            mission = Component.m_237110_(
                    uj25Selected
                            ? "screen.mhwarfare.ground_station.uj_25_route_config"
                            : geran3Selected
                            ? "screen.mhwarfare.ground_station.geran_3_route_config"
                            : this.f_97732_.isGeran2(this.f_97732_.getSelectedIndex())
                            ? "screen.mhwarfare.ground_station.geran_2_route_config"
                            : "screen.mhwarfare.ground_station.fp1_route_config",
                    this.fp1SoftRadius, this.routeAltitude);
        } else {
            mission = Component.m_237110_(
                    "screen.mhwarfare.ground_station.mission_config",
                    Component.m_237115_(commandTranslationKey(this.missionCommand)),
                    this.missionRadius, this.missionWaitSeconds, this.missionTargetSpeed);
        }
        drawAbsolute(graphics, mission, left + 300, top + 19, -10406);
    }

    /**
     * Draws cached terrain for the current view, or only the grid when nothing is cached. The step
     * drawn is terrainRenderStep, which can lag behind the desired step until serviceTerrainTiles
     * has the finer tiles; while that upgrade is pending, the last argument to tilesForRender is
     * false. Snapshots outside the view are filtered out before drawing.
     */
    private void renderTerrain(
            final GuiGraphics graphics,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int centerX,
            final int centerZ) {
        if (this.f_96541_ == null) return;
        int desiredStep = terrainSampleStep();
        int renderStep = terrainRenderStep();
        boolean fineUpgradePending = GroundStationMapLodTransition.isFineUpgradePending(
                renderStep, desiredStep);
        List<GroundStationMapClientState.MapSnapshot> coverage =
                GroundStationMapClientState.tilesForRender(
                        stationMapId(), mapDimension(), renderStep, !fineUpgradePending);
        if (coverage.isEmpty()) {
            renderMapGrid(graphics, left, top, right, bottom);
            return;
        }
        // Half the visible extent in blocks. At zoom 2 the 504-pixel-wide map spans 126 blocks on
        // each side of center, and the 226-pixel height spans 56.5.
        double halfVisibleWidthWorld = (MAP_RIGHT - MAP_LEFT) / (2.0D * this.mapZoom);
        double halfVisibleHeightWorld = (MAP_BOTTOM - MAP_TOP) / (2.0D * this.mapZoom);
        List<GroundStationMapClientState.MapSnapshot> visibleCoverage = new ArrayList<>();
        for (GroundStationMapClientState.MapSnapshot snapshot : coverage) {
            if (terrainSnapshotIntersects(snapshot,
                    halfVisibleWidthWorld, halfVisibleHeightWorld)) {
                visibleCoverage.add(snapshot);
            }
        }
        if (visibleCoverage.isEmpty()) {
            renderMapGrid(graphics, left, top, right, bottom);
            return;
        }
        graphics.m_280262_();
        if (this.mapZoom < 2.5D) {
            // Below this zoom the tiles are drawn as cached textures; above it as per-cell quads.
            this.terrainTextures.beginFrame();
            double mapScreenX = this.f_97735_ + 260.0D;
            double mapScreenY = this.f_97736_ + 157.0D;
            for (GroundStationMapClientState.MapSnapshot snapshot : visibleCoverage) {
                // A tile's top-left corner on screen is its center minus half its block extent
                // (width times sampleStep), taken relative to the map center and scaled by zoom.
                double screenX = mapScreenX
                        + (snapshot.centerX()
                        - snapshot.width() * snapshot.sampleStep() / 2.0D
                        - this.mapCenterWorldX) * this.mapZoom;
                double screenY = mapScreenY
                        + (snapshot.centerZ()
                        - snapshot.height() * snapshot.sampleStep() / 2.0D
                        - this.mapCenterWorldZ) * this.mapZoom;
                this.terrainTextures.draw(graphics, snapshot, screenX, screenY,
                        snapshot.width() * snapshot.sampleStep() * this.mapZoom,
                        snapshot.height() * snapshot.sampleStep() * this.mapZoom,
                        this.mapZoom);
            }
            renderMapGrid(graphics, left, top, right, bottom);
            return;
        }
        // All visible snapshots append into one quad buffer, which is uploaded once before the
        // grid is drawn on top.
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (GroundStationMapClientState.MapSnapshot snapshot : visibleCoverage) {
            appendTerrainSnapshot(buffer, matrix, snapshot, left, top, right, bottom,
                    halfVisibleWidthWorld, halfVisibleHeightWorld);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        renderMapGrid(graphics, left, top, right, bottom);
    }

    /**
     * Rejects empty snapshots and snapshots from another dimension, then tests the snapshot's
     * world rectangle (centered, width times step) against the view rectangle; touching edges
     * count as overlapping.
     */
    private boolean terrainSnapshotIntersects(
            final GroundStationMapClientState.MapSnapshot snapshot,
            final double halfVisibleWidthWorld,
            final double halfVisibleHeightWorld) {
        if (snapshot.width() <= 0 || snapshot.height() <= 0
                || !snapshot.dimension().equals(mapDimension())) {
            return false;
        }
        int step = snapshot.sampleStep();
        int originX = snapshot.centerX() - snapshot.width() * step / 2;
        int originZ = snapshot.centerZ() - snapshot.height() * step / 2;
        int endX = originX + snapshot.width() * step;
        int endZ = originZ + snapshot.height() * step;
        return endX >= this.mapCenterWorldX - halfVisibleWidthWorld
                && originX <= this.mapCenterWorldX + halfVisibleWidthWorld
                && endZ >= this.mapCenterWorldZ - halfVisibleHeightWorld
                && originZ <= this.mapCenterWorldZ + halfVisibleHeightWorld;
    }

    /**
     * Appends one quad per visible cell. The column and row ranges cover the view plus one cell on
     * each side, clamped into the snapshot. Cells whose height is Short.MIN_VALUE or whose color
     * is negative count as missing and are skipped. Each cell spans its world bounds rounded to
     * pixels, at least one pixel in each direction, clipped to the map rectangle, and shading uses
     * the four neighbor heights, with the regional variant for step 4.
     */
    private void appendTerrainSnapshot(
            final BufferBuilder buffer,
            final Matrix4f matrix,
            final GroundStationMapClientState.MapSnapshot snapshot,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final double halfVisibleWidthWorld,
            final double halfVisibleHeightWorld) {
        int width = snapshot.width();
        int height = snapshot.height();
        int step = snapshot.sampleStep();
        int originX = snapshot.centerX() - width * step / 2;
        int originZ = snapshot.centerZ() - height * step / 2;
        int minimumColumn = Mth.m_14045_((int) Math.floor(
                (this.mapCenterWorldX - halfVisibleWidthWorld - originX) / step) - 1,
                0, Math.max(0, width - 1));
        int maximumColumn = Mth.m_14045_((int) Math.ceil(
                (this.mapCenterWorldX + halfVisibleWidthWorld - originX) / step) + 1,
                0, Math.max(0, width - 1));
        int minimumRow = Mth.m_14045_((int) Math.floor(
                (this.mapCenterWorldZ - halfVisibleHeightWorld - originZ) / step) - 1,
                0, Math.max(0, height - 1));
        int maximumRow = Mth.m_14045_((int) Math.ceil(
                (this.mapCenterWorldZ + halfVisibleHeightWorld - originZ) / step) + 1,
                0, Math.max(0, height - 1));
        int[] colors = snapshot.colors();
        short[] heights = snapshot.heights();
        double mapCenterX = this.f_97735_ + 260.0D;
        double mapCenterY = this.f_97736_ + 157.0D;
        // projectedCell is the cell size rounded to whole pixels and is never below 1.
        int projectedCell = Math.max(1, (int) Math.round(step * this.mapZoom));
        // Outline block boundaries once full-detail cells are at least three pixels wide.
        boolean blockEdges = step == 1 && projectedCell >= 3;
        for (int row = minimumRow; row <= maximumRow; row++) {
            int rowIndex = row * width;
            double gridZ1 = originZ + row * step;
            double gridZ2 = gridZ1 + step;
            int cellY1 = (int) Math.round(mapCenterY + (gridZ1 - this.mapCenterWorldZ) * this.mapZoom);
            int cellY2 = (int) Math.round(mapCenterY + (gridZ2 - this.mapCenterWorldZ) * this.mapZoom);
            // Keeps each row at least one pixel tall even when rounding would collapse it.
            if (cellY2 <= cellY1) cellY2 = cellY1 + 1;
            for (int column = minimumColumn; column <= maximumColumn; column++) {
                int index = rowIndex + column;
                if (index < 0 || index >= colors.length || index >= heights.length
                        || heights[index] == Short.MIN_VALUE || colors[index] < 0) {
                    continue;
                }
                double gridX1 = originX + column * step;
                double gridX2 = gridX1 + step;
                int cellX1 = (int) Math.round(mapCenterX + (gridX1 - this.mapCenterWorldX) * this.mapZoom);
                int cellX2 = (int) Math.round(mapCenterX + (gridX2 - this.mapCenterWorldX) * this.mapZoom);
                if (cellX2 <= cellX1) cellX2 = cellX1 + 1;
                int x1 = Math.max(left, cellX1);
                int y1 = Math.max(top, cellY1);
                int x2 = Math.min(right, cellX2);
                int y2 = Math.min(bottom, cellY2);
                if (x1 >= x2 || y1 >= y2) continue;
                // Neighbor heights that are outside the snapshot or missing come back as
                // Integer.MIN_VALUE for the shading functions.
                int north = terrainHeightAt(heights, width, height, row - 1, column);
                int south = terrainHeightAt(heights, width, height, row + 1, column);
                int west = terrainHeightAt(heights, width, height, row, column - 1);
                int east = terrainHeightAt(heights, width, height, row, column + 1);
                int shadedColor = step == 4
                        ? GroundStationMapVisuals.enhanceRegionalColor(
                        colors[index], heights[index], north, south, west, east)
                        : GroundStationMapVisuals.enhanceColor(
                        colors[index], heights[index], north, south, west, east);
                if (step == 1 && projectedCell <= 2) {
                    // Sharpen full-detail samples when a cell shrinks to one or two pixels.
                    double sharpness = projectedCell <= 1 ? 0.34D : 0.20D;
                    int rawNorth = terrainColorAt(colors, width, height, row - 1, column);
                    int rawSouth = terrainColorAt(colors, width, height, row + 1, column);
                    int rawWest = terrainColorAt(colors, width, height, row, column - 1);
                    int rawEast = terrainColorAt(colors, width, height, row, column + 1);
                    shadedColor = GroundStationMapVisuals.sharpenFineSample(
                            shadedColor, rawNorth, rawSouth, rawWest, rawEast, sharpness);
                }
                appendSolidQuad(buffer, matrix, x1, y1, x2, y2, shadedColor);
                if (!blockEdges) {
                    continue;
                }
                // Each cell outlines only its right and bottom edges, so every shared edge is
                // drawn once, as a one-pixel strip inside the cell.
                if (column + 1 < width) {
                    int neighbor = index + 1;
                    if (neighbor < colors.length && neighbor < heights.length
                            && GroundStationMapVisuals.shouldOutlineBoundary(
                            colors[index], colors[neighbor],
                            heights[index], heights[neighbor])) {
                        appendSolidQuad(buffer, matrix, Math.max(x1, x2 - 1),
                                y1, x2, y2, GroundStationMapVisuals.boundaryColor(shadedColor));
                    }
                }
                if (row + 1 < height) {
                    int neighbor = index + width;
                    if (neighbor < colors.length && neighbor < heights.length
                            && GroundStationMapVisuals.shouldOutlineBoundary(
                            colors[index], colors[neighbor],
                            heights[index], heights[neighbor])) {
                        appendSolidQuad(buffer, matrix, x1, Math.max(y1, y2 - 1),
                                x2, y2, GroundStationMapVisuals.boundaryColor(shadedColor));
                    }
                }
            }
        }
    }

    /**
     * Returns -1 for positions outside the grid and for negative (missing) colors, the same marker
     * the color array itself uses.
     */
    private static int terrainColorAt(
            final int[] colors,
            final int width,
            final int height,
            final int row,
            final int column) {
        if (row < 0 || column < 0 || row >= height || column >= width) return -1;
        int index = row * width + column;
        if (index < 0 || index >= colors.length || colors[index] < 0) return -1;
        return colors[index];
    }

    /**
     * Bounds-checked height lookup; Integer.MIN_VALUE marks samples that are out of range or
     * missing.
     */
    private static int terrainHeightAt(
            final short[] heights,
            final int width,
            final int height,
            final int row,
            final int column) {
        if (row < 0 || column < 0 || row >= height || column >= width) {
            return Integer.MIN_VALUE;
        }
        int index = row * width + column;
        if (index < 0 || index >= heights.length || heights[index] == Short.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return heights[index];
    }

    /**
     * Appends an opaque quad that ignores the color's alpha byte, with vertices in the order
     * (x1,y2), (x2,y2), (x2,y1), (x1,y1). An empty or inverted rectangle adds nothing.
     */
    private static void appendSolidQuad(
            final BufferBuilder buffer,
            final Matrix4f matrix,
            final int x1,
            final int y1,
            final int x2,
            final int y2,
            final int color) {
        if (x1 >= x2 || y1 >= y2) return;
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        buffer.m_252986_(matrix, x1, y2, 0.0F).m_6122_(red, green, blue, 255).m_5752_();
        buffer.m_252986_(matrix, x2, y2, 0.0F).m_6122_(red, green, blue, 255).m_5752_();
        buffer.m_252986_(matrix, x2, y1, 0.0F).m_6122_(red, green, blue, 255).m_5752_();
        buffer.m_252986_(matrix, x1, y1, 0.0F).m_6122_(red, green, blue, 255).m_5752_();
    }

    /**
     * Draws grid lines at world multiples of mapGridWorldSpacing across the view. Each loop starts
     * at the first multiple at or beyond the view edge; with spacing 32 and a left edge of -70.3,
     * the first line is at -64.
     */
    private void renderMapGrid(
            final GuiGraphics graphics,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        int spacing = mapGridWorldSpacing();
        double halfWidthWorld = (right - left) / (2.0D * this.mapZoom);
        double halfHeightWorld = (bottom - top) / (2.0D * this.mapZoom);
        double mapCenterX = (left + right) / 2.0D;
        double mapCenterY = (top + bottom) / 2.0D;

        for (double worldX = Math.ceil((this.mapCenterWorldX - halfWidthWorld) / spacing)
                * spacing; worldX <= this.mapCenterWorldX + halfWidthWorld; worldX += spacing) {
            int screenX = (int) Math.round(mapCenterX
                    + (worldX - this.mapCenterWorldX) * this.mapZoom);
            graphics.m_280509_(screenX, top, screenX + 1, bottom, 808995932);
        }

        for (double worldZ = Math.ceil((this.mapCenterWorldZ - halfHeightWorld) / spacing)
                * spacing; worldZ <= this.mapCenterWorldZ + halfHeightWorld; worldZ += spacing) {
            int screenY = (int) Math.round(mapCenterY
                    + (worldZ - this.mapCenterWorldZ) * this.mapZoom);
            graphics.m_280509_(left, screenY, right, screenY + 1, 808995932);
        }
    }

    /**
     * Doubles from 16 blocks until lines are at least 48 pixels apart or 4096 is reached: zoom 2
     * gives 32 blocks (64 pixels) and zoom 0.2 gives 256 (51.2 pixels).
     */
    private int mapGridWorldSpacing() {
        int spacing = 16;
        while (spacing * this.mapZoom < 48.0D && spacing < 4096) {
            spacing *= 2;
        }
        return spacing;
    }

    /**
     * The scale bar is one grid spacing wide in pixels, right-aligned above the footer and
     * labelled with the spacing in blocks, so it always agrees with the grid.
     */
    private void renderMapScale(
            final GuiGraphics graphics,
            final int right,
            final int bottom) {
        int spacing = mapGridWorldSpacing();
        int width = (int) Math.round(spacing * this.mapZoom);
        int x = right - width - 10;
        int y = bottom - 27;
        graphics.m_280509_(x - 5, y - 15, right - 5, y + 5, -1072687331);
        graphics.m_280509_(x, y, x + width, y + 1, -3482906);
        graphics.m_280509_(x, y - 3, x + 1, y + 2, -3482906);
        graphics.m_280509_(x + width - 1, y - 3, x + width, y + 2, -3482906);
        drawAbsolute(graphics, Component.m_237110_(
                        "screen.mhwarfare.ground_station.map_scale", spacing),
                x, y - 12, -3482906);
    }

    /**
     * Heavy-strike drones use renderFp1RoutePolish. Other drones get a chain of clipped Bresenham
     * lines from the selected drone through each waypoint, markers labelled by command code and
     * number, circles for LOITER and WAIT points, and a closing leg back to the first point when
     * the last point is a PATROL.
     */
    private void renderRoute(
            final GuiGraphics graphics,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int centerX,
            final int centerZ) {
        GroundStationRouteClientState.RouteSnapshot route = selectedRoute();
        boolean selectedIsFp1 = this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex());
        if (selectedIsFp1) {
            renderFp1RoutePolish(graphics, route, left, top, right, bottom,
                    centerX, centerZ);
            return;
        }
        int[] previous = this.f_97732_.hasSelectedDrone()
                ? mapPoint(this.f_97732_.getSelectedIndex(), centerX, centerZ) : null;
        int[] firstPoint = null;
        for (int index = 0; index < route.missionPoints().size(); index++) {
            DroneRouteData.MissionPoint mission = route.missionPoints().get(index);
            BlockPos waypoint = mission.position();
            int[] point = mapPoint(waypoint.m_123341_() + 0.5D, waypoint.m_123343_() + 0.5D,
                    centerX, centerZ);
            if (firstPoint == null) firstPoint = point;
            if (previous != null) {
                drawMapLine(graphics, previous[0], previous[1], point[0], point[1],
                        left, top, right, bottom, -12859416);
            }
            // Markers need 3 pixels of margin, but lines are drawn even to off-screen points
            // because drawMapLine clips them.
            if (point[0] >= left + 3 && point[0] < right - 3
                    && point[1] >= top + 3 && point[1] < bottom - 3) {
                // The active waypoint is highlighted only while the route is enabled.
                boolean activeFlightWaypoint = route.enabled() && index == route.activeIndex();
                int waypointColor = activeFlightWaypoint ? -10406 : -12859416;
                graphics.m_280509_(point[0] - 3, point[1] - 3, point[0] + 4, point[1] + 4,
                        -16314347);
                graphics.m_280509_(point[0] - 1, point[1] - 1, point[0] + 2, point[1] + 2,
                        waypointColor);
                drawAbsolute(graphics,
                        Component.m_237113_(commandCode(mission.command()) + (index + 1)),
                        point[0] + 5, point[1] - 4, waypointColor);
            }
            if (mission.command() == DroneRouteData.MissionCommand.LOITER
                    || mission.command() == DroneRouteData.MissionCommand.WAIT) {
                drawMissionCircle(graphics, waypoint, mission.radiusBlocks(),
                        centerX, centerZ, left, top, right, bottom,
                        route.enabled() && index == route.activeIndex()
                                ? -10406 : -11157543);
            }
            if (mission.command() == DroneRouteData.MissionCommand.PATROL
                    && index == route.missionPoints().size() - 1 && firstPoint != null) {
                drawMapLine(graphics, point[0], point[1], firstPoint[0], firstPoint[1],
                        left, top, right, bottom, -7607811);
            }
            previous = point;
        }
    }

    /**
     * Draws a heavy-strike route in two passes: legs, arrows and waypoint circles go into one
     * MapOverlayBatch, and markers and labels are drawn directly after it is flushed. activeIndex
     * is clamped to 0..waypointCount; a value equal to waypointCount means every waypoint is
     * behind, which makes the strike leg active while the route is enabled. The screen positions
     * are cached in fp1RouteScreenX/Y so both passes use the same projection.
     */
    private void renderFp1RoutePolish(
            final GuiGraphics graphics,
            final GroundStationRouteClientState.RouteSnapshot route,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int centerX,
            final int centerZ) {
        int waypointCount = Math.min(route.missionPoints().size(), 128);
        int activeIndex = Mth.m_14045_(route.activeIndex(), 0, waypointCount);
        boolean hasStrikePoint = route.fp1MissionMode() == FP1MissionMode.STRIKE_POINT
                && route.fp1StrikePoint() != null;
        // Nothing is drawn when there are no waypoints and no strike point in STRIKE_POINT mode.
        if (waypointCount == 0 && !hasStrikePoint) {
            return;
        }

        int aircraftX = 0;
        int aircraftY = 0;
        boolean hasAircraftPosition = this.f_97732_.hasSelectedDrone();
        if (hasAircraftPosition) {
            int selected = this.f_97732_.getSelectedIndex();
            aircraftX = mapScreenX(this.f_97732_.getX(selected) + 0.5D);
            aircraftY = mapScreenY(this.f_97732_.getZ(selected) + 0.5D);
        }
        for (int index = 0; index < waypointCount; index++) {
            BlockPos waypoint = route.missionPoints().get(index).position();
            this.fp1RouteScreenX[index] = mapScreenX(waypoint.m_123341_() + 0.5D);
            this.fp1RouteScreenY[index] = mapScreenY(waypoint.m_123343_() + 0.5D);
        }

        MapOverlayBatch overlay = new MapOverlayBatch(
                graphics.m_280168_().m_85850_().m_252922_(), left, top, right, bottom);
        // Leg i joins points i-1 and i and takes the state of its end point: passed, active when
        // enabled, or ahead.
        for (int index = 1; index < waypointCount; index++) {
            int color;
            if (index < activeIndex) {
                color = FP1_ROUTE_PASSED_COLOR;
            } else if (route.enabled() && index == activeIndex) {
                color = FP1_ROUTE_ACTIVE_COLOR;
            } else {
                color = FP1_ROUTE_FUTURE_COLOR;
            }
            overlay.routeSegment(this.fp1RouteScreenX[index - 1],
                    this.fp1RouteScreenY[index - 1], this.fp1RouteScreenX[index],
                    this.fp1RouteScreenY[index], color);
        }
        // While enabled with waypoints remaining, the active leg starts at the aircraft's current
        // position rather than at the previous waypoint.
        if (route.enabled() && hasAircraftPosition && activeIndex < waypointCount) {
            overlay.routeSegment(aircraftX, aircraftY,
                    this.fp1RouteScreenX[activeIndex], this.fp1RouteScreenY[activeIndex],
                    FP1_ROUTE_ACTIVE_COLOR);
        } else if (!route.enabled() && hasAircraftPosition && waypointCount > 0) {
            // With autopilot off, preview the leg from the aircraft to the first waypoint.
            overlay.routeSegment(aircraftX, aircraftY,
                    this.fp1RouteScreenX[0], this.fp1RouteScreenY[0],
                    FP1_ROUTE_FUTURE_COLOR);
        }

        for (int index = 0; index < waypointCount; index++) {
            DroneRouteData.MissionPoint mission = route.missionPoints().get(index);
            boolean passed = index < activeIndex;
            boolean active = route.enabled() && index == activeIndex;
            int color = passed ? FP1_ROUTE_PASSED_COLOR
                    : active ? FP1_ROUTE_ACTIVE_COLOR : FP1_ROUTE_FUTURE_COLOR;
            BlockPos waypoint = mission.position();
            appendMissionCircle(overlay,
                    mapScreenExactX(waypoint.m_123341_() + 0.5D),
                    mapScreenExactY(waypoint.m_123343_() + 0.5D),
                    mission.radiusBlocks(), color);
        }

        int strikeX = 0;
        int strikeY = 0;
        boolean strikeActive = false;
        if (hasStrikePoint) {
            BlockPos strike = route.fp1StrikePoint();
            strikeX = mapScreenX(strike.m_123341_() + 0.5D);
            strikeY = mapScreenY(strike.m_123343_() + 0.5D);
            // The strike leg starts at the last waypoint, or at the aircraft once the strike is
            // active; with no waypoints it starts at the aircraft when a drone is selected.
            strikeActive = route.enabled() && activeIndex >= waypointCount;
            int strikeLegColor = strikeActive
                    ? FP1_ROUTE_ACTIVE_COLOR : FP1_ROUTE_STRIKE_COLOR;
            if (waypointCount > 0) {
                int fromX = this.fp1RouteScreenX[waypointCount - 1];
                int fromY = this.fp1RouteScreenY[waypointCount - 1];
                if (strikeActive && hasAircraftPosition) {
                    fromX = aircraftX;
                    fromY = aircraftY;
                }
                overlay.routeSegment(fromX, fromY, strikeX, strikeY,
                        strikeLegColor);
            } else if (hasAircraftPosition) {
                overlay.routeSegment(aircraftX, aircraftY, strikeX, strikeY,
                        strikeLegColor);
            }
        }

        overlay.flush();
        for (int index = 0; index < waypointCount; index++) {
            boolean passed = index < activeIndex;
            boolean active = route.enabled() && index == activeIndex;
            int color = passed ? FP1_ROUTE_PASSED_COLOR
                    : active ? FP1_ROUTE_ACTIVE_COLOR : FP1_ROUTE_FUTURE_COLOR;
            renderFp1WaypointMarker(graphics, this.fp1RouteScreenX[index],
                    this.fp1RouteScreenY[index], index + 1, passed, active,
                    left, top, right, bottom, color);
        }
        if (hasStrikePoint) {
            renderFp1StrikeMarker(graphics, strikeX, strikeY,
                    strikeActive, left, top, right, bottom);
        }
    }

    /**
     * Draws a radius given in blocks as a 48-chord polygon from the precomputed unit tables and
     * skips circles whose bounding box misses the map. The last segment uses index 48 mod 48 = 0,
     * closing exactly on the starting point.
     */
    private void appendMissionCircle(
            final MapOverlayBatch overlay,
            final double centerX,
            final double centerY,
            final int radiusBlocks,
            final int color) {
        double radiusPixels = Math.max(0.0D, radiusBlocks * this.mapZoom);
        if (!overlay.intersectsCircleBounds(centerX, centerY, radiusPixels)) {
            return;
        }
        int previousX = (int) Math.round(centerX + MISSION_CIRCLE_COS[0] * radiusPixels);
        int previousY = (int) Math.round(centerY + MISSION_CIRCLE_SIN[0] * radiusPixels);
        for (int segment = 1; segment <= MISSION_CIRCLE_SEGMENTS; segment++) {
            int unitIndex = segment % MISSION_CIRCLE_SEGMENTS;
            int pointX = (int) Math.round(centerX + MISSION_CIRCLE_COS[unitIndex] * radiusPixels);
            int pointY = (int) Math.round(centerY + MISSION_CIRCLE_SIN[unitIndex] * radiusPixels);
            overlay.line(previousX, previousY, pointX, pointY, color);
            previousX = pointX;
            previousY = pointY;
        }
    }

    /**
     * Skipped within 4 pixels of the map edge. The active marker is one pixel larger and has four
     * corner ticks; the label index is clamped into 0..127.
     */
    private void renderFp1WaypointMarker(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int number,
            final boolean passed,
            final boolean active,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int color) {
        if (x < left + 4 || x >= right - 4 || y < top + 4 || y >= bottom - 4) {
            return;
        }
        int size = active ? 4 : 3;
        graphics.m_280509_(x - size, y - size, x + size + 1, y + size + 1,
                -16314347);
        graphics.m_280509_(x - 1, y - 1, x + 2, y + 2, color);
        if (passed) {
            // A horizontal dash marks a passed waypoint.
            graphics.m_280509_(x - 2, y, x + 3, y + 1, color);
        }
        if (active) {
            graphics.m_280509_(x - 5, y - 5, x - 2, y - 4, color);
            graphics.m_280509_(x + 3, y - 5, x + 6, y - 4, color);
            graphics.m_280509_(x - 5, y + 4, x - 2, y + 5, color);
            graphics.m_280509_(x + 3, y + 4, x + 6, y + 5, color);
        }
        drawAbsolute(graphics, FP1_WAYPOINT_LABELS[
                        Mth.m_14045_(number - 1, 0, FP1_WAYPOINT_LABELS.length - 1)],
                x + 6, y - 4, color);
    }

    /**
     * A diamond of four clipped lines with a plus inside; only the inner color and the label
     * change when active. It needs 7 pixels of margin from the map edge.
     */
    private void renderFp1StrikeMarker(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final boolean active,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        if (x < left + 7 || x >= right - 7 || y < top + 7 || y >= bottom - 7) {
            return;
        }
        int outer = FP1_ROUTE_STRIKE_COLOR;
        int inner = active ? FP1_ROUTE_ACTIVE_COLOR : FP1_ROUTE_STRIKE_COLOR;
        drawMapLine(graphics, x, y - 6, x + 6, y, left, top, right, bottom, outer);
        drawMapLine(graphics, x + 6, y, x, y + 6, left, top, right, bottom, outer);
        drawMapLine(graphics, x, y + 6, x - 6, y, left, top, right, bottom, outer);
        drawMapLine(graphics, x - 6, y, x, y - 6, left, top, right, bottom, outer);
        graphics.m_280509_(x - 1, y - 4, x + 2, y + 5, inner);
        graphics.m_280509_(x - 4, y - 1, x + 5, y + 2, inner);
        drawAbsolute(graphics, Component.m_237115_(active
                        ? "screen.mhwarfare.ground_station.fp1_map_strike_active"
                        : "screen.mhwarfare.ground_station.fp1_map_strike"),
                x + 8, y - 4, inner);
    }

    /**
     * Circle for the non-FP1 route view: 49 sampled points (segments 0 to 48, the last equal to
     * the first) projected through mapPoint and joined with drawMapLine.
     */
    private void drawMissionCircle(
            final GuiGraphics graphics,
            final BlockPos center,
            final int radius,
            final int mapCenterX,
            final int mapCenterZ,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int color) {
        int[] previous = null;
        for (int segment = 0; segment <= MISSION_CIRCLE_SEGMENTS; segment++) {
            double angle = Math.PI * 2.0D * segment / MISSION_CIRCLE_SEGMENTS;
            int[] point = mapPoint(center.m_123341_() + 0.5D + Math.cos(angle) * radius,
                    center.m_123343_() + 0.5D + Math.sin(angle) * radius, mapCenterX, mapCenterZ);
            if (previous != null) {
                drawMapLine(graphics, previous[0], previous[1], point[0], point[1],
                        left, top, right, bottom, color);
            }
            previous = point;
        }
    }

    // Bresenham line drawn pixel by pixel after clipping to the map rectangle.
    private void drawMapLine(
            final GuiGraphics graphics,
            int x0,
            int y0,
            int x1,
            int y1,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int color) {
        // Clipping first bounds the loop to the visible length, so a very long leg that is mostly
        // off-screen costs little.
        int[] clipped = clipMapLine(x0, y0, x1, y1, left, top, right, bottom);
        if (clipped == null) return;
        x0 = clipped[0];
        y0 = clipped[1];
        x1 = clipped[2];
        y1 = clipped[3];
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        // maxSteps caps the loop at the longer axis plus two, so the loop always terminates even
        // if the endpoint test is never met.
        int maxSteps = Math.max(dx, -dy) + 2;
        for (int step = 0; step < maxSteps; step++) {
            if (x0 >= left && x0 < right && y0 >= top && y0 < bottom) {
                graphics.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            }
            if (x0 == x1 && y0 == y1) break;
            // Standard error-term step: a doubled error at or above dy advances x, at or below dx
            // advances y, and both advance on a diagonal step.
            int doubled = error * 2;
            if (doubled >= dy) {
                error += dy;
                x0 += sx;
            }
            if (doubled <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    // Clips a segment to the map rectangle; null when it lies fully outside.
    private static int[] clipMapLine(
            final int x0,
            final int y0,
            final int x1,
            final int y1,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        // Parametric clip: range holds the visible interval of t in start + t * delta, narrowed by
        // the four edges, where right and bottom are the last pixel column and row. For example, a
        // segment from x = -10 to 10 with left 0 gives t0 = 0.5, so the start moves to x = 0.
        double startX = x0;
        double startY = y0;
        double deltaX = (double) x1 - x0;
        double deltaY = (double) y1 - y0;
        double[] range = {0.0D, 1.0D};
        double minX = left;
        double maxX = right - 1.0D;
        double minY = top;
        double maxY = bottom - 1.0D;
        if (!clipMapLineEdge(-deltaX, startX - minX, range)
                || !clipMapLineEdge(deltaX, maxX - startX, range)
                || !clipMapLineEdge(-deltaY, startY - minY, range)
                || !clipMapLineEdge(deltaY, maxY - startY, range)) {
            return null;
        }
        // The rounded endpoints are clamped again so rounding cannot push them off the rectangle.
        int clippedX0 = Mth.m_14045_((int) Math.round(startX + range[0] * deltaX), left, right - 1);
        int clippedY0 = Mth.m_14045_((int) Math.round(startY + range[0] * deltaY), top, bottom - 1);
        int clippedX1 = Mth.m_14045_((int) Math.round(startX + range[1] * deltaX), left, right - 1);
        int clippedY1 = Mth.m_14045_((int) Math.round(startY + range[1] * deltaY), top, bottom - 1);
        return new int[]{clippedX0, clippedY0, clippedX1, clippedY1};
    }

    /**
     * One clip edge: p is the signed direction toward the outside and q the distance inside the
     * edge. A parallel segment (p near zero) survives only when q is at least 0. An entering edge
     * (p < 0) raises the start t, a leaving edge lowers the end t, and an interval that becomes
     * empty rejects the segment.
     */
    private static boolean clipMapLineEdge(final double p, final double q, final double[] range) {
        if (Math.abs(p) < 1.0E-9D) return q >= 0.0D;
        double ratio = q / p;
        if (p < 0.0D) {
            if (ratio > range[1]) return false;
            if (ratio > range[0]) range[0] = ratio;
        } else {
            if (ratio < range[0]) return false;
            if (ratio < range[1]) range[1] = ratio;
        }
        return true;
    }

    /**
     * Station and controller markers appear only when the player's dimension equals the map
     * dimension; the station marker sits on the block center and the controller marker on the
     * player's exact position.
     */
    private void renderMapReferenceMarkers(
            final GuiGraphics graphics,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int centerX,
            final int centerZ) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        String playerDimension = this.f_96541_.f_91074_.m_9236_().m_46472_().m_135782_().toString();
        if (!playerDimension.equals(mapDimension())) return;
        int[] station = mapPoint(this.f_97732_.getStationPos().m_123341_() + 0.5D,
                this.f_97732_.getStationPos().m_123343_() + 0.5D, centerX, centerZ);
        renderMapReferenceMarker(graphics, station[0], station[1], left, top, right, bottom,
                -11610113,
                Component.m_237115_("hud.mhwarfare.marker.ground_station_short").getString());
        int[] controller = mapPoint(this.f_96541_.f_91074_.m_20185_(),
                this.f_96541_.f_91074_.m_20189_(), centerX, centerZ);
        renderMapReferenceMarker(graphics, controller[0], controller[1], left, top, right, bottom,
                -38956,
                Component.m_237115_("hud.mhwarfare.marker.controller_short").getString());
    }

    /**
     * Crosshair marker on a backing square with a short label; skipped within 5 pixels of the map
     * edge.
     */
    private void renderMapReferenceMarker(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int color,
            final String label) {
        if (x < left + 5 || x >= right - 5 || y < top + 5 || y >= bottom - 5) {
            return;
        }
        graphics.m_280509_(x - 4, y - 4, x + 5, y + 5, -536343536);
        graphics.m_280509_(x - 3, y, x + 4, y + 1, color);
        graphics.m_280509_(x, y - 3, x + 1, y + 4, color);
        drawAbsolute(graphics, Component.m_237113_(label), x + 6, y - 4, color);
    }

    /**
     * Unrounded projection used for circle centers, so circle points are rounded only once, after
     * the offset is added.
     */
    private double mapScreenExactX(final double worldX) {
        return this.f_97735_ + 260.0D + (worldX - this.mapCenterWorldX) * this.mapZoom;
    }

    private double mapScreenExactY(final double worldZ) {
        return this.f_97736_ + 157.0D + (worldZ - this.mapCenterWorldZ) * this.mapZoom;
    }

    /**
     * Rounded projection shared by markers, hit tests and lines; addWaypointAt and
     * renderMapCursorCoordinates apply its inverse.
     */
    private int mapScreenX(final double worldX) {
        return this.f_97735_ + 260 + (int) Math.round((worldX - this.mapCenterWorldX) * this.mapZoom);
    }

    private int mapScreenY(final double worldZ) {
        return this.f_97736_ + 157 + (int) Math.round((worldZ - this.mapCenterWorldZ) * this.mapZoom);
    }

    /* Collects clipped overlay lines and quads into one position-color quad buffer that is
       uploaded in a single draw on flush. */
    private static final class MapOverlayBatch {
        private final Matrix4f matrix;
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final BufferBuilder buffer;
        /**
         * building is true from the first appended vertex until flush; hasGeometry records that
         * something was appended.
         */
        private boolean building;
        private boolean hasGeometry;
        /**
         * Results of the last clip call, read by line and directionArrow instead of allocating
         * arrays.
         */
        private double clipT0;
        private double clipT1;
        private double clippedX0;
        private double clippedY0;
        private double clippedX1;
        private double clippedY1;

        private MapOverlayBatch(
                final Matrix4f matrix,
                final int left,
                final int top,
                final int right,
                final int bottom) {
            this.matrix = matrix;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.buffer = Tesselator.m_85913_().m_85915_();
        }

        /**
         * True when the circle's bounding box, grown by one pixel, overlaps the clip rectangle.
         */
        private boolean intersectsCircleBounds(
                final double centerX,
                final double centerY,
                final double radiusPixels) {
            return centerX + radiusPixels + 1.0D >= this.left
                    && centerX - radiusPixels - 1.0D <= this.right - 1.0D
                    && centerY + radiusPixels + 1.0D >= this.top
                    && centerY - radiusPixels - 1.0D <= this.bottom - 1.0D;
        }

        /**
         * Quads are added unclipped; an empty or inverted rectangle is ignored.
         */
        private void solidQuad(final int x1, final int y1,
                               final int x2, final int y2, final int color) {
            if (x1 >= x2 || y1 >= y2) return;
            appendQuad(x1, y1, x2, y2, color);
        }

        /**
         * A route leg is its line plus, when long enough on screen, an arrowhead at its midpoint.
         */
        private void routeSegment(
                final int fromX,
                final int fromY,
                final int toX,
                final int toY,
                final int color) {
            line(fromX, fromY, toX, toY, color);
            directionArrow(fromX, fromY, toX, toY, color);
        }

        /**
         * Places an arrowhead at the middle of the visible part of the leg, pointing along the
         * leg's full direction: the tip 4 pixels ahead, the base 3 pixels back and the wings 3
         * pixels to each side. Legs with fewer than 18 visible pixels, or shorter than 1 pixel
         * overall, get no arrow.
         */
        private void directionArrow(
                final int fromX,
                final int fromY,
                final int toX,
                final int toY,
                final int color) {
            if (!clip(fromX, fromY, toX, toY)) return;
            double visibleX = this.clippedX1 - this.clippedX0;
            double visibleY = this.clippedY1 - this.clippedY0;
            double visibleLength = Math.hypot(visibleX, visibleY);
            if (visibleLength < FP1_ROUTE_ARROW_MIN_PIXELS) return;
            double dx = toX - (double) fromX;
            double dy = toY - (double) fromY;
            double distance = Math.hypot(dx, dy);
            if (distance < 1.0D) return;
            double ux = dx / distance;
            double uy = dy / distance;
            double nx = -uy;
            double ny = ux;
            double centerX = (this.clippedX0 + this.clippedX1) * 0.5D;
            double centerY = (this.clippedY0 + this.clippedY1) * 0.5D;
            int tipX = (int) Math.round(centerX + ux * 4.0D);
            int tipY = (int) Math.round(centerY + uy * 4.0D);
            int baseX = (int) Math.round(centerX - ux * 3.0D);
            int baseY = (int) Math.round(centerY - uy * 3.0D);
            int wingAX = (int) Math.round(baseX + nx * 3.0D);
            int wingAY = (int) Math.round(baseY + ny * 3.0D);
            int wingBX = (int) Math.round(baseX - nx * 3.0D);
            int wingBY = (int) Math.round(baseY - ny * 3.0D);
            line(tipX, tipY, wingAX, wingAY, color);
            line(tipX, tipY, wingBX, wingBY, color);
        }

        /**
         * Clips to the rectangle and appends a one-pixel-wide quad along the visible part only.
         */
        private void line(final int fromX, final int fromY,
                          final int toX, final int toY, final int color) {
            if (!clip(fromX, fromY, toX, toY)) return;
            appendLineQuad(this.clippedX0, this.clippedY0,
                    this.clippedX1, this.clippedY1, color);
        }

        /**
         * The same parametric clip as clipMapLine, kept in doubles without rounding and written
         * into the clip fields; returns false when the segment lies outside.
         */
        private boolean clip(final int fromX, final int fromY,
                             final int toX, final int toY) {
            double x0 = fromX;
            double y0 = fromY;
            double dx = toX - (double) fromX;
            double dy = toY - (double) fromY;
            this.clipT0 = 0.0D;
            this.clipT1 = 1.0D;
            if (!clipEdge(-dx, x0 - this.left) || !clipEdge(dx, this.right - 1.0D - x0)
                    || !clipEdge(-dy, y0 - this.top) || !clipEdge(dy, this.bottom - 1.0D - y0)) {
                return false;
            }
            this.clippedX0 = x0 + this.clipT0 * dx;
            this.clippedY0 = y0 + this.clipT0 * dy;
            this.clippedX1 = x0 + this.clipT1 * dx;
            this.clippedY1 = y0 + this.clipT1 * dy;
            return true;
        }

        /**
         * Same edge rule as clipMapLineEdge, narrowing clipT0 and clipT1.
         */
        private boolean clipEdge(final double denominator, final double numerator) {
            if (Math.abs(denominator) < 1.0E-9D) return numerator >= 0.0D;
            double time = numerator / denominator;
            if (denominator < 0.0D) {
                if (time > this.clipT1) return false;
                if (time > this.clipT0) this.clipT0 = time;
            } else {
                if (time < this.clipT0) return false;
                if (time < this.clipT1) this.clipT1 = time;
            }
            return true;
        }

        /**
         * Builds a quad one pixel thick (half a pixel on each side of the line) and extended half
         * a pixel past both ends so that consecutive segments meet. A zero-length segment becomes
         * a one-pixel square.
         */
        private void appendLineQuad(final double x0, final double y0,
                                    final double x1, final double y1, final int color) {
            double dx = x1 - x0;
            double dy = y1 - y0;
            double length = Math.hypot(dx, dy);
            if (length < 1.0E-6D) {
                appendQuad(x0 - 0.5D, y0 - 0.5D, x0 + 0.5D, y0 + 0.5D, color);
                return;
            }
            double ux = dx / length;
            double uy = dy / length;
            double nx = -uy * 0.5D;
            double ny = ux * 0.5D;
            double extX = ux * 0.5D;
            double extY = uy * 0.5D;
            appendVertex(x0 - extX + nx, y0 - extY + ny, color);
            appendVertex(x1 + extX + nx, y1 + extY + ny, color);
            appendVertex(x1 + extX - nx, y1 + extY - ny, color);
            appendVertex(x0 - extX - nx, y0 - extY - ny, color);
            this.hasGeometry = true;
        }

        /**
         * Same vertex order as appendSolidQuad, but the color's alpha byte is kept.
         */
        private void appendQuad(final double x1, final double y1,
                                final double x2, final double y2, final int color) {
            appendVertex(x1, y2, color);
            appendVertex(x2, y2, color);
            appendVertex(x2, y1, color);
            appendVertex(x1, y1, color);
            this.hasGeometry = true;
        }

        private void appendVertex(final double x, final double y, final int color) {
            ensureStarted();
            // The unsigned shift keeps alpha in 0..255 for colors with the top bit set, which are
            // negative ints.
            int alpha = color >>> 24 & 255;
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            this.buffer.m_252986_(this.matrix, (float) x, (float) y, 0.0F)
                    .m_6122_(red, green, blue, alpha).m_5752_();
        }

        /**
         * Starts the buffer with the position-color shader in quad mode on the first vertex, so a
         * batch that never appends anything never starts it.
         */
        private void ensureStarted() {
            if (this.building) return;
            RenderSystem.setShader(GameRenderer::m_172811_);
            this.buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            this.building = true;
        }

        /**
         * Uploads and draws everything collected, or does nothing if no buffer was started or no
         * geometry was added. Anything drawn after the flush appears on top of the batch.
         */
        private void flush() {
            if (!this.building || !this.hasGeometry) return;
            BufferUploader.m_231202_(this.buffer.m_231175_());
            this.building = false;
        }
    }

    /**
     * Projects a fleet drone's block center.
     */
    private int[] mapPoint(
            final int fleetIndex,
            final int centerX,
            final int centerZ) {
        return mapPoint(this.f_97732_.getX(fleetIndex) + 0.5D,
                this.f_97732_.getZ(fleetIndex) + 0.5D, centerX, centerZ);
    }

    /**
     * Array form of mapScreenX and mapScreenY.
     */
    private int[] mapPoint(
            final double worldX,
            final double worldZ,
            final int centerX,
            final int centerZ) {
        double dx = worldX - this.mapCenterWorldX;
        double dz = worldZ - this.mapCenterWorldZ;
        return new int[]{
                this.f_97735_ + 260 + (int) Math.round(dx * this.mapZoom),
                this.f_97736_ + 157 + (int) Math.round(dz * this.mapZoom)
        };
    }

    /**
     * Map center floored to whole blocks for the status text and tile lookups.
     */
    private int mapCenterX() {
        return Mth.m_14107_(this.mapCenterWorldX);
    }

    private int mapCenterZ() {
        return Mth.m_14107_(this.mapCenterWorldZ);
    }

    /**
     * Centers on the station's block center and resets the prefetch direction and idle count, so
     * the next requests cover the new view before any speculative tiles.
     */
    private void centerMapOnStation() {
        this.mapCenterWorldX = this.f_97732_.getStationPos().m_123341_() + 0.5D;
        this.mapCenterWorldZ = this.f_97732_.getStationPos().m_123343_() + 0.5D;
        clampMapCenter();
        this.terrainPrefetchX = 0;
        this.terrainPrefetchZ = 0;
        this.terrainInteractionIdleTicks = 0;
        this.terrainDirty = true;
    }

    /**
     * Does nothing unless the selected drone is online in the map's dimension; otherwise it works
     * like centerMapOnStation.
     */
    private void centerMapOnSelectedDrone() {
        if (!this.f_97732_.hasSelectedDrone()) return;
        int index = this.f_97732_.getSelectedIndex();
        if (!this.f_97732_.isOnline(index)
                || !this.f_97732_.getDroneDimension(index).equals(mapDimension())) {
            return;
        }
        this.mapCenterWorldX = this.f_97732_.getX(index) + 0.5D;
        this.mapCenterWorldZ = this.f_97732_.getZ(index) + 0.5D;
        clampMapCenter();
        this.terrainPrefetchX = 0;
        this.terrainPrefetchZ = 0;
        this.terrainInteractionIdleTicks = 0;
        this.terrainDirty = true;
    }

    /**
     * Text id of the player's current dimension; drones, tiles and markers are filtered against
     * it.
     */
    private String mapDimension() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_9236_().m_46472_()
                .m_135782_().toString() : "";
    }

    /**
     * Key into the terrain cache built from the dimension and the station position, so each
     * station and dimension keep their own tiles.
     */
    private UUID stationMapId() {
        return GroundStationMapIdentity.stationId(mapDimension(), this.f_97732_.getStationPos());
    }

    /**
     * Service tab: an energy and electrical readout, the overall condition, a grid of subsystem
     * conditions, repair and charge status, and frames behind the two service slots at fixed
     * positions.
     */
    private void renderServiceTab(final GuiGraphics graphics) {
        int left = this.f_97735_ + 8;
        int top = this.f_97736_ + 44;
        graphics.m_280509_(left, top, this.f_97735_ + 512, this.f_97736_ + 270, -14670291);
        renderBorder(graphics, left, top, 504, 226, -11773595);
        if (!this.f_97732_.hasSelectedDrone()) {
            drawCentered(graphics, "screen.mhwarfare.ground_station.no_drones",
                    260, 150, -34953);
            return;
        }
        int selectedIndex = this.f_97732_.getSelectedIndex();
        drawAbsolute(graphics, Component.m_237110_(
                        "screen.mhwarfare.ground_station.service_drone", droneName(selectedIndex)),
                left + 10, top + 10, -10036753);
        drawAbsolute(graphics, Component.m_237110_(
                        "screen.mhwarfare.ground_station.service_energy",
                        format(this.f_97732_.getStoredEnergyWattHours(selectedIndex)),
                        format(this.f_97732_.getCapacityWattHours(selectedIndex)),
                        this.f_97732_.getBatteryPercent(selectedIndex)),
                left + 10, top + 29, -1643021);
        renderProgressBar(graphics, left + 10, top + 44, 480,
                this.f_97732_.getBatteryPercent(selectedIndex), -11151239);
        drawAbsolute(graphics, Component.m_237110_(
                        "screen.mhwarfare.ground_station.service_electrical",
                        format(this.f_97732_.getBatteryVoltage(selectedIndex)),
                        format(this.f_97732_.getBatteryCurrent(selectedIndex)),
                        format(this.f_97732_.getBatteryTemperature(selectedIndex))),
                left + 10, top + 65, -4668724);
        if (this.f_97732_.isBatteryBurning(selectedIndex)) {
            drawAbsolute(graphics,
                    Component.m_237115_("screen.mhwarfare.ground_station.battery_fire"),
                    left + 342, top + 65, -45747);
        }
        // Conditions of 70 and above, 40 to 69, and below 40 each get their own color; the
        // subsystem grid uses the same thresholds.
        drawAbsolute(graphics, Component.m_237110_(
                        "screen.mhwarfare.ground_station.service_condition",
                        this.f_97732_.getOverallConditionPercent(selectedIndex)),
                left + 10, top + 78, this.f_97732_.getOverallConditionPercent(selectedIndex) >= 70
                        ? -11151239 : this.f_97732_.getOverallConditionPercent(selectedIndex)
                        >= 40 ? -14249 : -38808);
        renderProgressBar(graphics, left + 10, top + 92, 480,
                this.f_97732_.getOverallConditionPercent(selectedIndex), -10036753);
        DroneSubsystem[] subsystems = DroneSubsystem.values();
        // Subsystems fill columns of five rows in enum order, with columns 240 pixels apart, so
        // the sixth subsystem starts the second column.
        for (int i = 0; i < subsystems.length; i++) {
            DroneSubsystem subsystem = subsystems[i];
            int column = i / 5;
            int row = i % 5;
            int percent = this.f_97732_.getSubsystemConditionPercent(
                    selectedIndex, subsystem);
            drawAbsolute(graphics, Component.m_237110_(
                            "screen.mhwarfare.ground_station.subsystem."
                                    + subsystem.serializedName(), percent),
                    left + 10 + column * 240, top + 112 + row * 15,
                    percent >= 70 ? -4668724 : percent >= 40
                            ? -14249 : -38808);
        }
        drawAbsolute(graphics, repairStatus(), left + 10, top + 181,
                this.f_97732_.canRepairSelected() ? -11141256 : -14249);
        drawAbsolute(graphics, serviceStatus(), left + 250, top + 181,
                this.f_97732_.canChargeSelected() ? -11141256 : -14249);
        drawAbsolute(graphics, Component.m_237115_(
                        "screen.mhwarfare.ground_station.charge_slot"),
                left + 170, top + 202, -11151239);
        drawAbsolute(graphics, Component.m_237115_(
                        "screen.mhwarfare.ground_station.repair_slot"),
                left + 250, top + 202, -10036753);
        renderSlotFrame(graphics, this.f_97735_ + 213, this.f_97736_ + 245);
        renderSlotFrame(graphics, this.f_97735_ + 285, this.f_97736_ + 245);
    }

    /**
     * The first matching reason wins: no drone, battery at 100 percent or more, no redstone fuel,
     * charging not allowed, otherwise ready.
     */
    private Component serviceStatus() {
        int selectedIndex = this.f_97732_.getSelectedIndex();
        if (!this.f_97732_.hasSelectedDrone()) {
            return Component.m_237115_(
                    "screen.mhwarfare.ground_station.service_offline");
        }
        if (this.f_97732_.getBatteryPercent(selectedIndex) >= 100) {
            return Component.m_237115_(
                    "screen.mhwarfare.ground_station.service_full");
        }
        if (!this.f_97732_.hasRedstoneFuel()) {
            return Component.m_237115_(
                    "screen.mhwarfare.ground_station.service_no_fuel");
        }
        if (!this.f_97732_.canChargeSelected()) {
            return Component.m_237115_(
                    "screen.mhwarfare.ground_station.service_unavailable");
        }
        return Component.m_237115_("screen.mhwarfare.ground_station.service_ready");
    }

    /**
     * No drone, then fully repaired, then ready or material missing; a null repair material uses
     * the none key.
     */
    private Component repairStatus() {
        int selectedIndex = this.f_97732_.getSelectedIndex();
        if (!this.f_97732_.hasSelectedDrone()) {
            return Component.m_237115_(
                    "screen.mhwarfare.ground_station.repair_offline");
        }
        if (this.f_97732_.getOverallConditionPercent(selectedIndex) >= 100) {
            return Component.m_237115_(
                    "screen.mhwarfare.ground_station.repair_complete");
        }
        DroneDamageSystem.RepairMaterial material =
                this.f_97732_.getRepairMaterial(selectedIndex);
        String key = material == null ? "none" : material.name().toLowerCase(Locale.ROOT);
        return Component.m_237110_(this.f_97732_.canRepairSelected()
                        ? "screen.mhwarfare.ground_station.repair_ready"
                        : "screen.mhwarfare.ground_station.repair_material_missing",
                Component.m_237115_(
                        "screen.mhwarfare.ground_station.repair_material." + key));
    }

    private void renderSlotFrame(
            final GuiGraphics graphics, final int x, final int y) {
        graphics.m_280509_(x, y, x + 20, y + 20, -15854824);
        renderBorder(graphics, x, y, 20, 20, -10061944);
    }

    /**
     * Telemetry rows share the x offset 214 from the panel and are placed by y offset only.
     */
    private void drawTelemetryLine(
            final GuiGraphics graphics,
            final String key,
            final int y,
            final Object... args) {
        drawAbsolute(graphics, Component.m_237110_(key, args),
                this.f_97735_ + 214, this.f_97736_ + y, -4668724);
    }

    private void drawColoredTelemetryLine(
            final GuiGraphics graphics,
            final String key,
            final int y,
            final int color,
            final Object... args) {
        drawAbsolute(graphics, Component.m_237110_(key, args),
                this.f_97735_ + 214, this.f_97736_ + y, color);
    }

    /**
     * The percent is clamped to 0..100 and the fill spans width - 2 inside a one-pixel inset;
     * width 290 at 50 percent fills 144 pixels.
     */
    private void renderProgressBar(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int width,
            final int percent,
            final int color) {
        int clamped = Mth.m_14045_(percent, 0, 100);
        graphics.m_280509_(x, y, x + width, y + 7, -15986668);
        int fill = (int) Math.round((width - 2) * clamped / 100.0D);
        if (fill > 0) {
            graphics.m_280509_(x + 1, y + 1, x + 1 + fill, y + 6, color);
        }
    }

    @Override
    protected void m_280003_(final GuiGraphics graphics,
                             final int mouseX,
                             final int mouseY) {
        graphics.m_280430_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_,
                -1511693);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.mhwarfare.ground_station.service_inventory"),
                this.f_97730_, this.f_97731_, -7365979, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("screen.mhwarfare.ground_station.fleet_count",
                        this.f_97732_.getDroneCount(), 120),
                418, 8, -7365979, false);
    }

    /**
     * Clicks are handled in priority order on converted coordinates. On CONTROL a fleet row
     * selects that drone. On RADAR a click within 7 pixels of a station selects it; otherwise it
     * starts a pan. On MAP a click within 10 pixels of a drone selects it; otherwise it starts a
     * pan. Button 2 over either map recenters on the station, and button 1 on MAP with command
     * signal adds a waypoint. Everything else goes to the superclass with the raw coordinates.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double responsiveX = responsiveMouseX(mouseX);
        double responsiveY = responsiveMouseY(mouseY);
        if (button == 0 && this.activeTab == Tab.CONTROL) {
            int clickedRow = fleetIndexAt(responsiveX, responsiveY);
            if (clickedRow >= 0) {
                selectDrone(clickedRow);
                return true;
            }
        }
        if (button == 0 && this.activeTab == Tab.RADAR
                && isOverMap(responsiveX, responsiveY)) {
            for (RadarSnapshot.Station radar : this.f_97732_.radarSnapshot().stations()) {
                if (Math.hypot(mapScreenX(radar.x()) - responsiveX,
                        mapScreenY(radar.z()) - responsiveY) <= 7.0D) {
                    this.selectedRadarId = radar.id();
                    return true;
                }
            }
            this.panningMap = true;
            return true;
        }
        if (button == 0 && this.activeTab == Tab.MAP
                && isOverMap(responsiveX, responsiveY)) {
            int nearest = nearestMapDrone(responsiveX, responsiveY);
            if (nearest >= 0) {
                selectDrone(nearest);
            } else {
                this.panningMap = true;
            }
            return true;
        }
        if (button == 2 && isMapTab() && isOverMap(responsiveX, responsiveY)) {
            centerMapOnStation();
            return true;
        }
        if (button == 1 && this.activeTab == Tab.MAP && isOverMap(responsiveX, responsiveY)
                && this.f_97732_.hasCommandSignal()) {
            addWaypointAt(responsiveX, responsiveY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Panning moves the center opposite to the drag, scaled by zoom: a 10-pixel drag to the right
     * at zoom 2 moves the center 5 blocks toward negative X. The sign of the dominant axis becomes
     * the prefetch direction.
     */
    @Override
    public boolean m_7979_(
            final double mouseX,
            final double mouseY,
            final int button,
            final double dragX,
            final double dragY) {
        if (button == 0 && this.panningMap && isMapTab()) {
            double worldDx = -responsiveMouseDelta(dragX) / this.mapZoom;
            double worldDz = -responsiveMouseDelta(dragY) / this.mapZoom;
            this.mapCenterWorldX += worldDx;
            this.mapCenterWorldZ += worldDz;
            clampMapCenter();
            if (Math.abs(worldDx) >= Math.abs(worldDz)) {
                this.terrainPrefetchX = Double.compare(worldDx, 0.0D);
                this.terrainPrefetchZ = 0;
            } else {
                this.terrainPrefetchX = 0;
                this.terrainPrefetchZ = Double.compare(worldDz, 0.0D);
            }
            this.terrainInteractionIdleTicks = 0;
            this.terrainDirty = true;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ending a pan resets the idle ticks and marks terrain dirty, because serviceTerrainTiles
     * sends nothing while panning.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && this.panningMap) {
            this.panningMap = false;
            this.terrainInteractionIdleTicks = 0;
            this.terrainDirty = true;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * On RADAR the zoom is multiplied by 1.3 per notch within 0.008..6. On MAP, m_96638_ changes
     * the route altitude by 5 per notch (scaled by type in adjustRouteAltitude); for
     * non-heavy-strike drones m_96637_ changes the target speed by 2 within 13..36 and m_96639_
     * changes the wait by 10 within 5..600; otherwise the zoom changes by 0.25 per notch within
     * 0.20..6. Over a long fleet list on CONTROL, each notch scrolls 3 rows.
     */
    @Override
    public boolean m_6050_(
            final double mouseX,
            final double mouseY,
            final double delta) {
        double responsiveX = responsiveMouseX(mouseX);
        double responsiveY = responsiveMouseY(mouseY);
        if (this.activeTab == Tab.RADAR && isOverMap(responsiveX, responsiveY)) {
            this.mapZoom = Mth.m_14008_(this.mapZoom * Math.pow(1.3, delta), 0.008D, MAX_MAP_ZOOM);
            this.terrainZoomSettleTicks = TERRAIN_ZOOM_SETTLE_TICKS;
            this.terrainInteractionIdleTicks = 0;
            this.terrainDirty = true;
            return true;
        }
        if (this.activeTab == Tab.MAP && isOverMap(responsiveX, responsiveY)) {
            if (m_96638_()) {
                adjustRouteAltitude(delta > 0.0D ? 5 : -5);
                return true;
            }
            boolean selectedHeavyStrike = this.f_97732_.hasSelectedDrone()
                    && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex());
            if (!selectedHeavyStrike && m_96637_()) {
                this.missionTargetSpeed = Mth.m_14045_(
                        this.missionTargetSpeed + (delta > 0.0D ? 2 : -2), 13, 36);
                return true;
            }
            if (!selectedHeavyStrike && m_96639_()) {
                this.missionWaitSeconds = Mth.m_14045_(
                        this.missionWaitSeconds + (delta > 0.0D ? 10 : -10), 5, 600);
                return true;
            }
            this.mapZoom = Mth.m_14008_(this.mapZoom + delta * 0.25D, MIN_MAP_ZOOM,
                    MAX_MAP_ZOOM);
            this.terrainPrefetchX = 0;
            this.terrainPrefetchZ = 0;
            this.terrainZoomSettleTicks = TERRAIN_ZOOM_SETTLE_TICKS;
            this.terrainInteractionIdleTicks = 0;
            this.terrainDirty = true;
            return true;
        }
        if (this.activeTab == Tab.CONTROL && isOverFleetList(responsiveX, responsiveY)
                && this.f_97732_.getDroneCount() > FLEET_VISIBLE_ROWS) {
            int direction = delta > 0.0D ? -1 : 1;
            this.fleetScrollOffset = Mth.m_14045_(this.fleetScrollOffset + direction * 3,
                    0, maximumFleetScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * The hit test matches the row layout of renderFleetList, with rows starting 48 pixels below
     * the panel top and 20 pixels apart. Local y 90 is row (90 - 48) / 20 = 2 past the scroll
     * offset. Returns -1 outside the list or past the last drone.
     */
    private int fleetIndexAt(final double mouseX, final double mouseY) {
        int localX = (int) mouseX - this.f_97735_;
        int localY = (int) mouseY - this.f_97736_;
        if (localX < 12 || localX >= 194 || localY < 48 || localY >= 268) {
            return -1;
        }
        int index = this.fleetScrollOffset + (localY - 48) / 20;
        return index >= 0 && index < this.f_97732_.getDroneCount() ? index : -1;
    }

    private boolean isOverFleetList(final double mouseX, final double mouseY) {
        int localX = (int) mouseX - this.f_97735_;
        int localY = (int) mouseY - this.f_97736_;
        return localX >= 8 && localX < 198 && localY >= 44 && localY < 270;
    }

    /**
     * Largest offset that still fills the list; 0 for 11 or fewer drones.
     */
    private int maximumFleetScroll() {
        return Math.max(0, this.f_97732_.getDroneCount() - FLEET_VISIBLE_ROWS);
    }

    /**
     * Scrolls by the least amount that shows the row: offset 0 with index 15 gives offset 15 - 11
     * + 1 = 5.
     */
    private void revealFleetIndex(final int index) {
        if (index < 0) return;
        if (index < this.fleetScrollOffset) {
            this.fleetScrollOffset = index;
        } else if (index >= this.fleetScrollOffset + FLEET_VISIBLE_ROWS) {
            this.fleetScrollOffset = index - FLEET_VISIBLE_ROWS + 1;
        }
        this.fleetScrollOffset = Mth.m_14045_(this.fleetScrollOffset,
                0, maximumFleetScroll());
    }

    /**
     * Squared-distance search, within 10 pixels, over online drones in the map dimension. On equal
     * distances the later index wins because of the <= test.
     */
    private int nearestMapDrone(
            final double mouseX,
            final double mouseY) {
        int centerX = mapCenterX();
        int centerZ = mapCenterZ();
        int nearest = -1;
        double nearestDistance = 10.0D * 10.0D;
        for (int index = 0; index < this.f_97732_.getDroneCount(); index++) {
            if (!this.f_97732_.isOnline(index)
                    || !this.f_97732_.getDroneDimension(index).equals(mapDimension())) {
                continue;
            }
            int[] point = mapPoint(index, centerX, centerZ);
            double dx = mouseX - point[0];
            double dy = mouseY - point[1];
            double distance = dx * dx + dy * dy;
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = index;
            }
        }
        return nearest;
    }

    private boolean isOverMap(final double mouseX, final double mouseY) {
        return mouseX >= this.f_97735_ + MAP_LEFT && mouseX < this.f_97735_ + MAP_RIGHT
                && mouseY >= this.f_97736_ + MAP_TOP && mouseY < this.f_97736_ + MAP_BOTTOM;
    }

    /**
     * Scrolls the list to the drone, sends menu id 100 + index, re-seeds the altitude from the
     * drone's Y and requests its route. Other types only record their UUID, so the tick does not
     * keep re-requesting.
     */
    private void selectDrone(final int index) {
        revealFleetIndex(index);
        sendMenuButton(100 + index);
        this.routeAltitude = this.f_97732_.getY(index);
        if (this.f_97732_.isHeavyStrike(index)) {
            this.missionCommand = DroneRouteData.MissionCommand.TRANSIT;
        }
        if (this.f_97732_.isSych1(index) || this.f_97732_.isHeavyStrike(index)) {
            requestRoute(index);
        } else {
            this.requestedRouteDrone = this.f_97732_.getDroneUuid(index);
        }
    }

    /**
     * Inverts the map projection to a block: at zoom 2 with center X 100.5, a click 40 pixels
     * right of the map center gives floor(100.5 + 20) = 120. A heavy strike in STRIKE_POINT mode
     * gets its strike point at terrain height clamped to 317, and a Sych1 LAND point goes one
     * above terrain, clamped to 318. Both are dropped when the terrain height is unknown; all
     * other points use routeAltitude.
     */
    private void addWaypointAt(final double mouseX, final double mouseY) {
        if (!this.f_97732_.hasSelectedDrone()) return;
        int selectedIndex = this.f_97732_.getSelectedIndex();
        boolean flightComputerDrone = this.f_97732_.isSych1(selectedIndex)
                || this.f_97732_.isHeavyStrike(selectedIndex);
        if (!flightComputerDrone) return;
        double localX = mouseX - (this.f_97735_ + 260.0D);
        double localZ = mouseY - (this.f_97736_ + 157.0D);
        int blockX = Mth.m_14107_(this.mapCenterWorldX + localX / this.mapZoom);
        int blockZ = Mth.m_14107_(this.mapCenterWorldZ + localZ / this.mapZoom);
        int altitude = this.routeAltitude;
        if (this.f_97732_.isHeavyStrike(selectedIndex)
                && this.fp1MissionMode == FP1MissionMode.STRIKE_POINT) {
            int terrainY = terrainHeightAt(blockX, blockZ);
            if (terrainY == Integer.MIN_VALUE) return;
            altitude = Mth.m_14045_(terrainY, -62, 317);
        }
        if (this.f_97732_.isSych1(selectedIndex)
                && this.missionCommand == DroneRouteData.MissionCommand.LAND) {
            int terrainY = terrainHeightAt(blockX, blockZ);
            if (terrainY == Integer.MIN_VALUE) return;
            altitude = Mth.m_14045_(terrainY + 1, -62, 318);
        }
        BlockPos waypoint = new BlockPos(blockX, altitude, blockZ);
        sendRouteAction(
                this.f_97732_.isHeavyStrike(selectedIndex)
                        && this.fp1MissionMode == FP1MissionMode.STRIKE_POINT
                        ? GroundStationRouteC2SPacket.Action.SET_STRIKE_POINT
                        : GroundStationRouteC2SPacket.Action.ADD_WAYPOINT,
                waypoint);
    }

    /**
     * UJ25 and Geran3 multiply the step by 10, or by 50 with m_96637_; other heavy-strike drones
     * multiply it by 50 only with m_96637_. A 5-block notch on a UJ25 becomes 50, or 250. The
     * result is clamped between -62 and the type's maximum.
     */
    private void adjustRouteAltitude(final int delta) {
        boolean selectedHeavyStrike = this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex());
        boolean selectedGeran2 = selectedHeavyStrike
                && this.f_97732_.isGeran2(this.f_97732_.getSelectedIndex());
        boolean selectedUj25 = selectedHeavyStrike
                && this.f_97732_.isUJ25(this.f_97732_.getSelectedIndex());
        boolean selectedGeran3 = selectedHeavyStrike
                && this.f_97732_.isGeran3(this.f_97732_.getSelectedIndex());
        int maximumAltitude = FP1GroundStationFlightAltitude.maximumFor(
                selectedHeavyStrike, selectedGeran2, selectedUj25, selectedGeran3,
                this.fp1MissionMode, 318);
        int effectiveDelta = selectedUj25 || selectedGeran3
                ? delta * (m_96637_() ? 50 : 10)
                : selectedHeavyStrike && m_96637_() ? delta * 50 : delta;
        this.routeAltitude = Mth.m_14045_(this.routeAltitude + effectiveDelta, -62, maximumAltitude);
    }

    /**
     * A heavy strike changes its soft radius by 8 within 32..128, except in STRIKE_POINT mode.
     * Other drones change the target speed by 2 with m_96637_, the wait by 10 with m_96638_, or
     * otherwise the radius by 4 within 24..128. The buttons are then refreshed so their labels
     * show the new values.
     */
    private void adjustMissionParameter(final int direction) {
        if (this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex())) {
            if (this.fp1MissionMode == FP1MissionMode.STRIKE_POINT) return;
            this.fp1SoftRadius = Mth.m_14045_(this.fp1SoftRadius + direction * 8, 32, 128);
            updateButtons();
            return;
        }
        if (m_96637_()) {
            this.missionTargetSpeed = Mth.m_14045_(
                    this.missionTargetSpeed + direction * 2, 13, 36);
        } else if (m_96638_()) {
            this.missionWaitSeconds = Mth.m_14045_(
                    this.missionWaitSeconds + direction * 10, 5, 600);
        } else {
            this.missionRadius = Mth.m_14045_(this.missionRadius + direction * 4, 24, 128);
        }
        updateButtons();
    }

    /**
     * The prefix mirrors adjustMissionParameter: V for speed, T for wait and R for radius.
     */
    private Component missionParameterLabel(final String sign) {
        if (this.f_97732_.hasSelectedDrone()
                && this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex())) {
            return Component.m_237113_("R " + sign);
        }
        String prefix = m_96637_() ? "V" : m_96638_() ? "T" : "R";
        return Component.m_237113_(prefix + " " + sign);
    }

    private Component missionCommandLabel() {
        return Component.m_237115_(commandTranslationKey(this.missionCommand));
    }

    private Component fp1MissionModeLabel() {
        return Component.m_237115_(this.fp1MissionMode == FP1MissionMode.STRIKE_POINT
                ? "screen.mhwarfare.ground_station.fp1_mode_strike"
                : "screen.mhwarfare.ground_station.fp1_mode_flight");
    }

    /**
     * The key is built from the lowercased command name, so every MissionCommand constant needs a
     * matching translation.
     */
    private static String commandTranslationKey(final DroneRouteData.MissionCommand command) {
        return "screen.mhwarfare.ground_station.command."
                + command.name().toLowerCase(Locale.ROOT);
    }

    /**
     * One-letter waypoint prefixes; LOITER uses O because L belongs to LAND.
     */
    private static String commandCode(final DroneRouteData.MissionCommand command) {
        return switch (command) {
            case TRANSIT -> "T";
            case PATROL -> "P";
            case LOITER -> "O";
            case WAIT -> "W";
            case LAND -> "L";
        };
    }

    /**
     * Keeps both center coordinates within MAP_WORLD_COORDINATE_LIMIT; every code path that moves
     * the center calls this.
     */
    private void clampMapCenter() {
        this.mapCenterWorldX = Mth.m_14008_(this.mapCenterWorldX,
                -MAP_WORLD_COORDINATE_LIMIT, MAP_WORLD_COORDINATE_LIMIT);
        this.mapCenterWorldZ = Mth.m_14008_(this.mapCenterWorldZ,
                -MAP_WORLD_COORDINATE_LIMIT, MAP_WORLD_COORDINATE_LIMIT);
    }

    /**
     * Height at a block from cached tiles at the current sample step; callers treat
     * Integer.MIN_VALUE as unknown.
     */
    private int terrainHeightAt(final int x, final int z) {
        return GroundStationMapClientState.heightAt(
                stationMapId(), mapDimension(), x, z, terrainSampleStep());
    }

    /**
     * Terrain scheduler, run each tick on the map tabs. A changed invalidation revision clears the
     * last demand and the timers. The display step moves toward the desired step and completes the
     * change only once no visible tile at the desired step is missing. Missing tiles, nearest
     * first and at most 16, form the demand. A changed list gets a new revision and is sent; an
     * unchanged one is re-sent every 40 ticks, and sends are at least 2 ticks apart.
     */
    private void serviceTerrainTiles() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            this.terrainDirty = true;
            return;
        }
        long currentInvalidationRevision = GroundStationMapClientState.invalidationRevision();
        if (currentInvalidationRevision != this.terrainInvalidationRevision) {
            this.terrainInvalidationRevision = currentInvalidationRevision;
            this.terrainLastDemand = List.of();
            this.terrainDemandResendTicks = 0;
            this.terrainRequestCooldown = 0;
            this.terrainDirty = true;
        }

        int desiredStep = terrainSampleStep();
        this.terrainDisplayStep = GroundStationMapLodTransition.nextDisplayStep(
                this.terrainDisplayStep, desiredStep, false);
        // No requests go out while panning or during the zoom settle delay, so positions the view
        // only passes through are not fetched.
        if (this.panningMap || this.terrainZoomSettleTicks > 0) return;

        List<MapTileRequest> visibleTiles = terrainDemand(false);
        boolean requiredTileMissing = hasMissingTile(visibleTiles);
        if (!requiredTileMissing) {
            this.terrainDisplayStep = GroundStationMapLodTransition.nextDisplayStep(
                    this.terrainDisplayStep, desiredStep, true);
        }
        // Speculative tiles are added only after the view has been idle for
        // TERRAIN_PREFETCH_IDLE_TICKS ticks.
        boolean includeSpeculative = this.terrainInteractionIdleTicks >= TERRAIN_PREFETCH_IDLE_TICKS;
        List<MapTileRequest> missing = new ArrayList<>(16);
        UUID mapId = stationMapId();
        for (MapTileRequest tile : terrainDemand(includeSpeculative)) {
            if (GroundStationMapClientState.hasCompleteTile(mapId,
                    tile.dimension(), tile.centerX(), tile.centerZ(), tile.sampleStep())) {
                continue;
            }
            missing.add(tile);
            // Because required tiles come first and nearest first, the 16-tile cap drops the
            // farthest and the speculative ones.
            if (missing.size() >= 16) break;
        }
        // Record equality makes this a value comparison in list order, so a reordering also counts
        // as a change.
        boolean demandChanged = !missing.equals(this.terrainLastDemand);
        if (demandChanged) {
            // The revision is bumped only when the requested tile set changes.
            this.terrainDemandRevision++;
            this.terrainLastDemand = List.copyOf(missing);
            this.terrainDemandResendTicks = 0;
            this.terrainDirty = true;
        } else {
            this.terrainDemandResendTicks = Math.min(
                    10_000, this.terrainDemandResendTicks + 1);
        }
        // The cooldown of 2 ticks set after each send limits how often demands can go out.
        if (this.terrainRequestCooldown > 0) return;
        if (!this.terrainDirty && this.terrainDemandResendTicks < TERRAIN_DEMAND_RESEND_TICKS) {
            return;
        }
        requestTerrainDemand(this.terrainLastDemand);
        this.terrainRequestCooldown = 2;
        this.terrainDemandResendTicks = 0;
        this.terrainDirty = false;
    }

    private boolean hasMissingTile(final List<MapTileRequest> demand) {
        for (MapTileRequest tile : demand) {
            if (!GroundStationMapClientState.hasCompleteTile(stationMapId(), tile.dimension(),
                    tile.centerX(), tile.centerZ(), tile.sampleStep())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends each tile's center and required flag together with the map id, dimension, current
     * revision and sample step. An empty list is sent as well, which is how the radar pause clears
     * the demand.
     */
    private void requestTerrainDemand(final List<MapTileRequest> demand) {
        List<GroundStationMapRequestC2SPacket.Tile> packetTiles =
                new ArrayList<>(demand.size());
        for (MapTileRequest tile : demand) {
            packetTiles.add(new GroundStationMapRequestC2SPacket.Tile(
                    tile.centerX(), tile.centerZ(), tile.required()));
        }
        ModNetworking.sendToServer(new GroundStationMapRequestC2SPacket(
                stationMapId(), mapDimension(), this.terrainDemandRevision,
                terrainSampleStep(), packetTiles));
    }

    /**
     * Lists every tile index overlapping the view at the current step as required requests, sorted
     * by squared distance from the map center. With includeSpeculative, tiles from the prefetch
     * planner follow as non-required, biased by the pan direction.
     */
    private List<MapTileRequest> terrainDemand(final boolean includeSpeculative) {
        int step = terrainSampleStep();
        String dimension = mapDimension();
        double halfVisibleWidthWorld = (MAP_RIGHT - MAP_LEFT) / (2.0D * this.mapZoom);
        double halfVisibleHeightWorld = (MAP_BOTTOM - MAP_TOP) / (2.0D * this.mapZoom);
        int minimumWorldX = Mth.m_14107_(this.mapCenterWorldX - halfVisibleWidthWorld);
        int maximumWorldX = Mth.m_14107_(this.mapCenterWorldX + halfVisibleWidthWorld);
        int minimumWorldZ = Mth.m_14107_(this.mapCenterWorldZ - halfVisibleHeightWorld);
        int maximumWorldZ = Mth.m_14107_(this.mapCenterWorldZ + halfVisibleHeightWorld);
        int minimumTileX = GroundStationMapTiles.tileIndexX(minimumWorldX, step);
        int maximumTileX = GroundStationMapTiles.tileIndexX(maximumWorldX, step);
        int minimumTileZ = GroundStationMapTiles.tileIndexZ(minimumWorldZ, step);
        int maximumTileZ = GroundStationMapTiles.tileIndexZ(maximumWorldZ, step);
        List<MapTileRequest> tiles = new ArrayList<>();
        for (int tileX = minimumTileX; tileX <= maximumTileX; tileX++) {
            for (int tileZ = minimumTileZ; tileZ <= maximumTileZ; tileZ++) {
                tiles.add(new MapTileRequest(dimension,
                        GroundStationMapTiles.tileCenterXForIndex(tileX, step),
                        GroundStationMapTiles.tileCenterZForIndex(tileZ, step),
                        step, true));
            }
        }
        tiles.sort(Comparator.comparingDouble(tile -> {
            double dx = tile.centerX() - this.mapCenterWorldX;
            double dz = tile.centerZ() - this.mapCenterWorldZ;
            return dx * dx + dz * dz;
        }));
        if (!includeSpeculative) {
            return tiles;
        }
        for (GroundStationMapPrefetchPlanner.TileIndex tile : GroundStationMapPrefetchPlanner.plan(
                minimumTileX, maximumTileX, minimumTileZ, maximumTileZ, step,
                this.terrainPrefetchX, this.terrainPrefetchZ)) {
            tiles.add(new MapTileRequest(dimension,
                    GroundStationMapTiles.tileCenterXForIndex(tile.x(), step),
                    GroundStationMapTiles.tileCenterZForIndex(tile.z(), step),
                    step, false));
        }
        return tiles;
    }

    /**
     * Counts the required tiles that are complete or partly present in the cache; absent tiles
     * count as neither.
     */
    private TerrainCoverage terrainCoverage() {
        List<MapTileRequest> requiredTiles = terrainDemand(false);
        int complete = 0;
        int partial = 0;
        UUID mapId = stationMapId();
        for (MapTileRequest tile : requiredTiles) {
            GroundStationMapClientState.MapSnapshot snapshot =
                    GroundStationMapClientState.getExact(mapId,
                            tile.dimension(), tile.centerX(), tile.centerZ(), tile.sampleStep());
            if (snapshot == null) continue;
            if (snapshot.complete()) complete++;
            else partial++;
        }
        return new TerrainCoverage(requiredTiles.size(), complete, partial);
    }

    /**
     * Ready when every required tile is complete, partial when some are present, loading
     * otherwise. With 6 required, 2 complete and 1 partial it reads 3 of 6; with none present it
     * reads 6 loading, and never fewer than 1.
     */
    private Component mapCoverageLabel(final TerrainCoverage coverage) {
        int required = coverage.requiredTiles();
        int complete = coverage.completeTiles();
        int available = complete + coverage.partialTiles();
        if (required > 0 && complete >= required) {
            return Component.m_237110_(
                    "screen.mhwarfare.ground_station.map_ready_tiles", complete, required);
        }
        if (required > 0 && available > 0) {
            return Component.m_237110_(
                    "screen.mhwarfare.ground_station.map_partial_tiles", available, required);
        }
        return Component.m_237110_(
                "screen.mhwarfare.ground_station.map_loading_tiles",
                Math.max(1, required - complete));
    }

    private int mapCoverageColor(final TerrainCoverage coverage) {
        if (coverage.requiredTiles() > 0 && coverage.completeTiles() >= coverage.requiredTiles()) {
            return -11141256;
        }
        if (coverage.completeTiles() + coverage.partialTiles() > 0) return -10406;
        return -14249;
    }

    /**
     * Steps 1, 2 and 4 have named levels; any other step uses the far label, and the step number
     * is shown in every case.
     */
    private Component mapLodLabel() {
        int step = terrainSampleStep();
        String key = switch (step) {
            case 1 -> "screen.mhwarfare.ground_station.map_lod_detail";
            case 2 -> "screen.mhwarfare.ground_station.map_lod_default";
            case 4 -> "screen.mhwarfare.ground_station.map_lod_regional";
            default -> "screen.mhwarfare.ground_station.map_lod_far";
        };
        return Component.m_237110_("screen.mhwarfare.ground_station.map_lod",
                Component.m_237115_(key), step);
    }

    /**
     * Snapshot at the floored map center for the current sample step.
     */
    private GroundStationMapClientState.MapSnapshot selectedMapSnapshot() {
        return GroundStationMapClientState.get(stationMapId(), mapDimension(),
                mapCenterX(), mapCenterZ(), terrainSampleStep());
    }

    /**
     * Seeds the display step with the desired step on first use; afterwards only
     * serviceTerrainTiles moves it.
     */
    private int terrainRenderStep() {
        int desiredStep = terrainSampleStep();
        if (this.terrainDisplayStep == Integer.MIN_VALUE) this.terrainDisplayStep = desiredStep;
        return this.terrainDisplayStep;
    }

    /**
     * Desired step from GroundStationMapLod for the current zoom and the 504-pixel map width.
     */
    private int terrainSampleStep() {
        return GroundStationMapLod.stepForViewport(this.mapZoom, MAP_RIGHT - MAP_LEFT);
    }

    /**
     * Route snapshot for the selected drone; with no selection it looks up a UUID built from two
     * zero longs, and callers use the result directly.
     */
    private GroundStationRouteClientState.RouteSnapshot selectedRoute() {
        return this.f_97732_.hasSelectedDrone() ? GroundStationRouteClientState.get(
                this.f_97732_.getDroneUuid(this.f_97732_.getSelectedIndex()))
                : GroundStationRouteClientState.get(new UUID(0L, 0L));
    }

    /**
     * Route-capable drones get a sync request; other drones only have their UUID recorded, so the
     * tick stops re-requesting for them.
     */
    private void requestSelectedRoute() {
        if (this.f_97732_.hasSelectedDrone() && (this.f_97732_.isSych1(this.f_97732_.getSelectedIndex())
                || this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex()))) {
            requestRoute(this.f_97732_.getSelectedIndex());
        } else if (this.f_97732_.hasSelectedDrone()) {
            this.requestedRouteDrone = this.f_97732_.getDroneUuid(this.f_97732_.getSelectedIndex());
        }
    }

    /**
     * Ignores out-of-range indices and types without routes. Otherwise it records the UUID and
     * sends REQUEST_SYNC carrying the current mission parameters.
     */
    private void requestRoute(final int index) {
        if (index < 0 || index >= this.f_97732_.getDroneCount()
                || (!this.f_97732_.isSych1(index) && !this.f_97732_.isHeavyStrike(index))) {
            return;
        }
        this.requestedRouteDrone = this.f_97732_.getDroneUuid(index);
        ModNetworking.sendToServer(new GroundStationRouteC2SPacket(
                GroundStationRouteC2SPacket.Action.REQUEST_SYNC,
                this.f_97732_.getDroneUuid(index), this.f_97732_.getDroneDimension(index),
                BlockPos.f_121853_, this.missionCommand, this.fp1MissionMode,
                this.f_97732_.isHeavyStrike(index) ? this.fp1SoftRadius : this.missionRadius,
                this.missionWaitSeconds, this.missionTargetSpeed));
    }

    /**
     * Sends the action for the selected route-capable drone with its dimension, the given position
     * and every mission parameter; heavy-strike drones send fp1SoftRadius in the radius slot.
     */
    private void sendRouteAction(
            final GroundStationRouteC2SPacket.Action action,
            final BlockPos waypoint) {
        if (!this.f_97732_.hasSelectedDrone() || (!this.f_97732_.isSych1(this.f_97732_.getSelectedIndex())
                && !this.f_97732_.isHeavyStrike(this.f_97732_.getSelectedIndex()))) {
            return;
        }
        int selectedIndex = this.f_97732_.getSelectedIndex();
        ModNetworking.sendToServer(new GroundStationRouteC2SPacket(
                action, this.f_97732_.getDroneUuid(selectedIndex),
                this.f_97732_.getDroneDimension(selectedIndex), waypoint,
                this.missionCommand, this.fp1MissionMode,
                this.f_97732_.isHeavyStrike(selectedIndex) ? this.fp1SoftRadius : this.missionRadius,
                this.missionWaitSeconds, this.missionTargetSpeed));
    }

    /**
     * Forwards the id through f_91072_ with the container id f_38840_; it is skipped when f_96541_
     * or f_91072_ is null.
     */
    private void sendMenuButton(final int buttonId) {
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) return;
        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, buttonId);
    }

    /**
     * Display name built from the drone type string, with unknown types falling back to the sych_1
     * entry, followed by the first 8 UUID characters in upper case.
     */
    private String droneName(final int index) {
        String uuid = this.f_97732_.getDroneUuid(index).toString();
        String droneType = switch (this.f_97732_.getDroneType(index)) {
            case "khizhak_13_reboff" -> "entity.mhwarfare.khizhak_13_reboff";
            case "wild_hornets" -> "entity.mhwarfare.wild_hornets";
            case "mavic" -> "entity.mhwarfare.mavic";
            case "p1_sun" -> "entity.mhwarfare.p1_sun";
            case "molniya_1" -> "entity.mhwarfare.molniya_1";
            case "hornet" -> "entity.mhwarfare.hornet";
            case "lancet" -> "entity.mhwarfare.lancet";
            case "baba_yaga" -> "entity.mhwarfare.baba_yaga";
            case "fp_1" -> "entity.mhwarfare.fp_1";
            case "geran_2" -> "entity.mhwarfare.geran_2";
            case "geran_3" -> "entity.mhwarfare.geran_3";
            case "uj_25" -> "entity.mhwarfare.uj_25";
            case "alexa_spatium" -> "entity.mhwarfare.alexa_spatium";
            default -> "entity.mhwarfare.sych_1";
        };
        return Component.m_237110_("hud.mhwarfare.drone_list_entry",
                        Component.m_237115_(droneType),
                        uuid.substring(0, 8).toUpperCase(Locale.ROOT))
                .getString();
    }

    /**
     * Drops the namespace, so minecraft:overworld becomes overworld; an id without a colon is
     * returned unchanged.
     */
    private String shortDimension(final String dimension) {
        int separator = dimension.indexOf(':');
        return separator >= 0 ? dimension.substring(separator + 1) : dimension;
    }

    /**
     * IDLE and RUNNING share one label, as do FAILED and FUEL_STARVED; any other state reads off.
     */
    private static String flightEngineStateKey(final FP1EngineState state) {
        return switch (state) {
            case STARTING -> "screen.mhwarfare.ground_station.flight_engine.starting";
            case IDLE, RUNNING -> "screen.mhwarfare.ground_station.flight_engine.running";
            case STOPPING -> "screen.mhwarfare.ground_station.flight_engine.stopping";
            case FAILED, FUEL_STARVED -> "screen.mhwarfare.ground_station.flight_engine.failed";
            default -> "screen.mhwarfare.ground_station.flight_engine.off";
        };
    }

    private String stateKey(final Sych1State state) {
        return "screen.mhwarfare.control.state." + state.name().toLowerCase(Locale.ROOT);
    }

    /**
     * One decimal place using Locale.ROOT, so the separator is always a point: 3.14159 gives 3.1.
     */
    private static String format(final double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private void drawCentered(
            final GuiGraphics graphics, final String key,
            final int x, final int y, final int color) {
        graphics.m_280653_(this.f_96547_, Component.m_237115_(key),
                this.f_97735_ + x, this.f_97736_ + y, color);
    }

    private void drawAbsolute(final GuiGraphics graphics, final Component text,
                              final int x, final int y, final int color) {
        graphics.m_280614_(this.f_96547_, text, x, y, color, false);
    }

    /**
     * One-pixel outline inside the given rectangle, drawn as top, bottom, left and right strips.
     */
    private void renderBorder(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int width,
            final int height,
            final int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Per frame: m_280273_, then the inherited rendering, then the cursor coordinate box over it,
     * then m_280072_.
     */
    @Override
    public void m_88315_(final GuiGraphics graphics,
                         final int mouseX,
                         final int mouseY,
                         final float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderMapCursorCoordinates(graphics, mouseX, mouseY);
        m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Shows the block X, terrain Y (or ? when unknown) and Z under the cursor, using the same
     * inverse projection as addWaypointAt. The box sits 10 pixels down and right of the cursor and
     * is clamped 3 pixels inside the map; Math.max keeps the clamp range valid when the box is
     * wider than the map.
     */
    private void renderMapCursorCoordinates(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY) {
        if (!isMapTab()) return;
        double responsiveX = responsiveMouseX(mouseX);
        double responsiveY = responsiveMouseY(mouseY);
        if (!isOverMap(responsiveX, responsiveY)) return;

        double localX = responsiveX - (this.f_97735_ + 260.0D);
        double localZ = responsiveY - (this.f_97736_ + 157.0D);
        int blockX = Mth.m_14107_(this.mapCenterWorldX + localX / this.mapZoom);
        int blockZ = Mth.m_14107_(this.mapCenterWorldZ + localZ / this.mapZoom);
        int terrainY = terrainHeightAt(blockX, blockZ);
        String yText = terrainY == Integer.MIN_VALUE ? "?" : Integer.toString(terrainY);
        Component label = Component.m_237110_(
                "screen.mhwarfare.ground_station.map_cursor_xyz",
                blockX, yText, blockZ);

        int left = this.f_97735_ + MAP_LEFT;
        int top = this.f_97736_ + MAP_TOP;
        int right = this.f_97735_ + MAP_RIGHT;
        int bottom = this.f_97736_ + MAP_BOTTOM;
        int width = this.f_96547_.m_92852_(label) + 8;
        int height = 15;
        int x = Mth.m_14045_((int) Math.round(responsiveX) + 10,
                left + 3, Math.max(left + 3, right - width - 3));
        int y = Mth.m_14045_((int) Math.round(responsiveY) + 10,
                top + 3, Math.max(top + 3, bottom - height - 3));
        graphics.m_280509_(x, y, x + width, y + height, -535816419);
        renderBorder(graphics, x, y, width, height, -10036753);
        drawAbsolute(graphics, label, x + 4, y + 3, -1);
    }

    /**
     * One tile of a terrain demand; required is false only for speculative prefetch tiles. Records
     * compare by value, which the demand change check in serviceTerrainTiles relies on.
     */
    private record MapTileRequest(
            String dimension,
            int centerX,
            int centerZ,
            int sampleStep,
            boolean required) {
    }

    /**
     * Tile counts for the coverage label and color; a tile that is neither complete nor partial is
     * absent from the cache.
     */
    private record TerrainCoverage(int requiredTiles, int completeTiles, int partialTiles) {
    }
}
