/*
 * Simulates a paid-out fiber cable as a chain of nodes running from the player anchor (node 0) to
 * the drone end (the last node). Each node holds the rest length of the segment that reaches it
 * from the previous node. connect builds a straight initial chain. advance moves both ends, pays
 * cable out of remaining, inserts nodes, and updates tension, bend and wear, any of which can
 * sever the cable. settle lowers interior nodes under gravity through a CollisionProbe, using a
 * tick-ordered work queue. The contacts set, the queue and the per-node step ticks are derived
 * state that restoreEndpoint rebuilds when indices shift.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import net.minecraft.world.phys.Vec3;

public final class FiberCablePath {
  /**
   * Reaching this node count in advance severs the cable, and openCut does nothing once the chain
   * is within two nodes of it.
   */
  public static final int MAX_NODES = 24_000;

  /**
   * Sets the initial segment count in connect and the length of each piece split off the tail in
   * advance.
   */
  public static final double SPACING = 1.25;

  /**
   * Pins the previous drone position as a corner when the dot product of the new and previous unit
   * move directions falls below this value.
   */
  public static final double ROUTE_CORNER_DOT = 0.9659258262890683;
  public static final double ROUTE_CORNER_MIN_DISTANCE = 0.5;
  /**
   * Corners may add this fraction of the baseline node count, and at least 8 nodes, on top of that
   * baseline; see canAddRouteCornerNode.
   */
  public static final double ROUTE_CORNER_EXTRA_NODE_FRACTION = 0.25;
  private static final double ROUTE_CORNER_MIN_DISTANCE_SQR =
      ROUTE_CORNER_MIN_DISTANCE * ROUTE_CORNER_MIN_DISTANCE;

  public static final double CABLE_RADIUS = 0.009;

  /**
   * A chain node; rest is the length of the segment from the previous node, so node 0 keeps 0.
   */
  public static final class Node {
    public Vec3 point;
    public double rest;

    public double fallSpeed;

    /**
     * Must equal this node's entry in contacts so refreshBend can remove that entry by value;
     * change it only through refreshBend.
     */
    public double cachedBend;
    public boolean contact;
    /**
     * Long.MIN_VALUE means the node was never stepped, so descend applies exactly one tick of
     * gravity.
     */
    private long lastStepTick = Long.MIN_VALUE;
    /**
     * Earliest solver tick at which a free end of a severed cable may step again.
     */
    private long nextFreeStepTick = Long.MIN_VALUE;

    public Node(Vec3 point, double rest, boolean contact) {
      this.point = point;
      this.rest = rest;
      this.contact = contact;
    }
  }

  /**
   * move returns the point a node actually reaches when heading from start toward desired, or null
   * if it cannot move; supported tells whether a resting point still has support; destructive
   * flags a move that should cut the cable.
   */
  public interface CollisionProbe {
    Vec3 move(Vec3 start, Vec3 desired);

    boolean supported(Vec3 point);

    default boolean destructive(Vec3 start, Vec3 desired) {
      return false;
    }
  }

  public final List<Node> nodes = new ArrayList<>();
  /**
   * Cable still on the spool; paid is the total drawn, and payoutDebt is demand that remaining
   * could not cover.
   */
  public double remaining;

  public double paid;
  /**
   * Smoothed toward a target capped at 1.5; four net ticks at or above 0.95 sever the cable.
   */
  public double tension;

  public double bend;

  public double payoutDebt;

  /**
   * Grows only while bend exceeds 0.7 and the drone moves; at 1.0 the cable breaks at the sharpest
   * contact.
   */
  public double bendWear;

  /**
   * Sorted by severity, then index, so last() is the sharpest bend; removal needs the exact
   * severity held in cachedBend.
   */
  private record Contact(double severity, int index) {}

  private final NavigableSet<Contact> contacts =
      new TreeSet<>(
          Comparator.comparingDouble(Contact::severity).thenComparingInt(Contact::index));
  /**
   * Index i of the broken segment between nodes i and i+1, or -1 while the cable is intact.
   */
  public int severedSegment = -1;
  /**
   * Segment requested by a destructive move; it is held until takeEnvironmentalSever rather than
   * applied by breakAt.
   */
  private int pendingEnvironmentalSever = -1;
  private int strainTicks;
  private record Work(long due, int index) {}
  private final PriorityQueue<Work> settling =
      new PriorityQueue<>(
          Comparator.comparingLong(Work::due).thenComparingInt(Work::index));
  /**
   * Interior indices 1 through this value are already queued; settle queues any higher ones that
   * advance has added.
   */
  private int scheduledNodes;
  private long solverTick;

  private Vec3 lastDrone;

  private Vec3 lastDirection;

  private double lastDemand;

  public boolean intact() {
    return severedSegment < 0;
  }

  public int takeEnvironmentalSever() {
    int segment = pendingEnvironmentalSever;
    pendingEnvironmentalSever = -1;
    return segment;
  }

  /**
   * Works only on an empty path with finite ends. Example: a 5-block gap gives ceil(5/1.25) = 4
   * segments, each with rest (5.2 + 0.4) / 4 = 1.4, so 5.6 is drawn from the spool.
   */
  public void connect(Vec3 player, Vec3 drone, double available) {
    if (!nodes.isEmpty() || !finite(player) || !finite(drone)) return;

    remaining = Math.max(0.0, available);
    lastDrone = drone;
    double straight = player.m_82554_(drone);
    // At least one segment is made even when the player and the drone coincide.
    int segments = Math.max(1, (int) Math.ceil(straight / SPACING));
    nodes.add(new Node(player, 0.0, false));
    double rest = (straight * 1.04 + 0.4) / segments;
    for (int i = 1; i <= segments; i++) {
      nodes.add(new Node(player.m_165921_(drone, (double) i / segments), rest, false));
    }
    consume(rest * segments);
  }

  /**
   * Queue entries and contacts refer to node indices, so both are cleared and every interior bend
   * is recomputed from scratch.
   */
  public void restoreEndpoint() {
    if (!nodes.isEmpty()) lastDrone = nodes.get(nodes.size() - 1).point;
    settling.clear();
    scheduledNodes = 0;
    solverTick = 0L;
    pendingEnvironmentalSever = -1;
    for (Node n : nodes) {
      n.lastStepTick = Long.MIN_VALUE;
      n.nextFreeStepTick = Long.MIN_VALUE;
    }
    contacts.clear();
    for (Node n : nodes) n.cachedBend = 0.0;
    for (int i = 1; i < nodes.size() - 1; i++) refreshBend(i);
  }

  /**
   * Severity is (1 − dot) / 2 of the incoming and outgoing unit directions: 0 when straight, 0.5
   * at a right angle, 1 when reversed. Only contact nodes not touching the cut are scored, and
   * values at or below 0.03 count as 0.
   */
  private void refreshBend(int index) {
    if (index < 1 || index >= nodes.size() - 1) return;
    Node n = nodes.get(index);
    if (n.cachedBend > 0.0) contacts.remove(new Contact(n.cachedBend, index));
    double value = 0.0;
    if (n.contact && index != severedSegment && index - 1 != severedSegment) {
      Vec3 incoming = n.point.m_82546_(nodes.get(index - 1).point).m_82541_();
      Vec3 outgoing = nodes.get(index + 1).point.m_82546_(n.point).m_82541_();
      value = Math.max(0.0, (1.0 - incoming.m_82526_(outgoing)) * 0.5);
    }
    n.cachedBend = value > 0.03 ? value : 0;
    if (n.cachedBend > 0.0) contacts.add(new Contact(n.cachedBend, index));
  }

  /**
   * Pays what remaining allows and books the shortfall as debt; for example, remaining 0.5 and
   * demand 1.2 add 0.5 to paid and 0.7 to payoutDebt.
   */
  private void consume(double demand) {
    double loss = Math.min(remaining, demand);
    remaining -= loss;
    paid += loss;
    payoutDebt += demand - loss;
  }

  /**
   * For 100 units of cable, the baseline is ceil(80) + 2 = 82, the extra is max(8, ceil(20.5)) =
   * 21, and the limit is 103, so a corner may be added while size + 1 < 103.
   */
  private boolean canAddRouteCornerNode() {
    double totalCable = Math.max(0.0, remaining + paid);
    int baseline = Math.max(2, (int) Math.ceil(totalCable / SPACING) + 2);
    int detailed =
        Math.min(
            MAX_NODES - 1,
            baseline + Math.max(8, (int) Math.ceil(baseline * ROUTE_CORNER_EXTRA_NODE_FRACTION)));
    return nodes.size() + 1 < detailed;
  }

  public void breakAt(int segment) {
    if (!intact() || nodes.size() <= 1) return;
    // Only the first break counts, and the segment is clamped to 0 through size − 2.
    severedSegment = Math.max(0, Math.min(nodes.size() - 2, segment));
  }

  /**
   * Splits the severed segment by adding nodes at 0.44 and 0.56 along it, with rests of 0.44, 0.12
   * and 0.44 of the old rest, so the total is unchanged. The cut then moves to the short middle
   * piece, and every segment from the cut onward is reported because indices shifted.
   */
  public void openCut(IntConsumer changed) {
    if (intact() || nodes.size() > MAX_NODES - 2) return;
    int at = severedSegment;
    Node a = nodes.get(at);
    Node b = nodes.get(at + 1);
    double rest = b.rest;
    nodes.add(at + 1, new Node(a.point.m_165921_(b.point, 0.44), rest * 0.44, false));
    nodes.add(at + 2, new Node(a.point.m_165921_(b.point, 0.56), rest * 0.12, false));
    b.rest = rest * 0.44;
    severedSegment = at + 1;
    restoreEndpoint();
    for (int i = at; i < nodes.size() - 1; i++) changed.accept(i);
  }

  /**
   * A non-finite end, or an end that jumped more than 8 since the last call, severs the last
   * segment.
   */
  public void advance(Vec3 player, Vec3 drone, IntConsumer changed) {
    if (!intact() || nodes.size() < 2) return;
    if (!finite(player) || !finite(drone)) {
      breakAt(nodes.size() - 2);
      return;
    }
    if (lastDrone == null) lastDrone = nodes.get(nodes.size() - 1).point;
    double movement = lastDrone.m_82554_(drone);
    if (movement > 8.0 || nodes.get(0).point.m_82554_(player) > 8.0) {
      breakAt(nodes.size() - 2);
      return;
    }
    nodes.get(0).point = player;
    changed.accept(0);

    Node tail = nodes.get(nodes.size() - 1);
    // When the drone barely moves, the old direction is kept so a corner test can't fire on
    // jitter.
    Vec3 direction = movement > 0.003 ? drone.m_82546_(lastDrone).m_82541_() : lastDirection;
    // A sharp turn of the drone pins the previous drone position as a route corner.
    if (movement > 0.003
        && lastDirection != null
        && direction.m_82526_(lastDirection) < ROUTE_CORNER_DOT
        && lastDrone.m_82557_(nodes.get(nodes.size() - 2).point)
            > ROUTE_CORNER_MIN_DISTANCE_SQR
        && canAddRouteCornerNode()) {
      // The corner takes the tail's rest, and the tail restarts at 0, so new payout is measured
      // from the corner.
      int index = nodes.size() - 1;
      nodes.add(index, new Node(lastDrone, tail.rest, false));
      tail.rest = 0.0;
      changed.accept(index - 1);
      changed.accept(index);
    }
    // Demand is 4% more than the movement; movement under 0.003 draws nothing.
    double demand = movement < 0.003 ? 0.0 : movement * 1.04;
    double allowed = Math.min(remaining, demand);
    consume(demand);
    // The tail grows only by the paid part; the unpaid part has already become payoutDebt.
    tail.rest += allowed;
    tail.point = drone;

    // Example: a tail rest of 2.6 places a node 1.25/2.6 of the way from the previous node to the
    // tail and leaves 1.35 on the tail.
    while (tail.rest > 2.25 && nodes.size() < MAX_NODES) {
      int index = nodes.size() - 1;
      Node previous = nodes.get(index - 1);
      Node added =
          new Node(previous.point.m_165921_(tail.point, SPACING / tail.rest), SPACING, false);
      tail.rest -= SPACING;
      nodes.add(index, added);
      changed.accept(index - 1);
      changed.accept(index);
    }
    changed.accept(nodes.size() - 2);

    Node first = nodes.get(1);
    Node beforeTail = nodes.get(nodes.size() - 2);
    // Stretch past rest, with 0.15 of tolerance, at the head and at the tail.
    double headStretch = Math.max(0.0, player.m_82554_(first.point) - first.rest - 0.15);
    double tailStretch = Math.max(0.0, drone.m_82554_(beforeTail.point) - tail.rest - 0.15);
    double acceleration = Math.max(0.0, demand - lastDemand - 0.3);
    // Only the last ten nodes are rescored here; others are rescored as descend moves them.
    for (int i = Math.max(1, nodes.size() - 10); i < nodes.size() - 1; i++) refreshBend(i);
    double maximumKink = contacts.isEmpty() ? 0.0 : contacts.last().severity();
    bend += (maximumKink - bend) * 0.12;
    // Example: with no debt, stretch or acceleration and a bend of 0.5, the target is 0.075.
    double target =
        Math.min(
            1.5,
            (payoutDebt / 1.5) + headStretch / 1.4 + tailStretch / 1.4 + acceleration * 0.7
                + bend * 0.15);
    tension += (target - tension) * 0.25;
    if (movement > 0.01) {
      bendWear = Math.min(1.0, bendWear + Math.max(0.0, bend - 0.7) * 0.012);
    }
    if (bendWear >= 1.0 && !contacts.isEmpty()) breakAt(contacts.last().index());
    strainTicks = tension >= 0.95 ? strainTicks + 1 : Math.max(0, strainTicks - 1);
    if (strainTicks >= 4 || payoutDebt > 2.0 || nodes.size() >= MAX_NODES) {
      // The break goes at the head only when head stretch exceeds both tail stretch and debt.
      breakAt(headStretch > tailStretch && headStretch > payoutDebt ? 0 : nodes.size() - 2);
    }
    lastDrone = drone;
    lastDemand = demand;
    lastDirection = direction;
  }

  public void settle(CollisionProbe probe, int budget, IntConsumer changed) {
    settle(probe, budget, solverTick + 1, changed);
  }

  /**
   * Returns the number of node steps taken, never more than budget. Queued work reschedules itself
   * with descend's delay: 1 while falling, 4 when a span is blocked, 10 when no move is possible,
   * 20 while resting.
   */
  public int settle(CollisionProbe probe, int budget, long tick, IntConsumer changed) {
    solverTick = tick;
    while (scheduledNodes < nodes.size() - 2) {
      int index = ++scheduledNodes;
      if (!freeEnd(index)) settling.add(new Work(tick, index));
    }
    int processed = 0;
    if (!intact()) {
      // Loose ends of a severed cable are stepped outside the settling queue.
      for (int index : new int[] {0, nodes.size() - 1, severedSegment, severedSegment + 1}) {
        if (processed >= budget || index < 0 || index >= nodes.size()) continue;
        Node free = nodes.get(index);
        if (free.nextFreeStepTick > tick) continue;
        free.nextFreeStepTick = tick + descend(index, probe, tick, changed);
        processed++;
      }
    }
    while (processed < budget && !settling.isEmpty() && settling.peek().due() <= tick) {
      Work work = settling.remove();
      // Free ends found here leave the queue for good because they are not re-added.
      if (freeEnd(work.index())) continue;
      int delay = descend(work.index(), probe, tick, changed);
      settling.add(new Work(tick + delay, work.index()));
      processed++;
    }
    return processed;
  }

  private boolean freeEnd(int index) {
    return !intact()
        && (index == 0
            || index == nodes.size() - 1
            || index == severedSegment
            || index == severedSegment + 1);
  }

  /**
   * Gravity step: time since the last step is clamped to 1..8 ticks, speed gains 0.0245 per tick
   * up to 0.48, and the drop is average speed times ticks, capped at 0.75. Example: a fresh node
   * reaches speed 0.0245 and drops 0.01225.
   */
  private int descend(int index, CollisionProbe probe, long tick, IntConsumer changed) {
    Node node = nodes.get(index);
    double ticks =
        node.lastStepTick == Long.MIN_VALUE
            ? 1.0
            : Math.max(1L, Math.min(8L, tick - node.lastStepTick));
    node.lastStepTick = tick;
    refreshBend(index);
    // A resting node waits 20 ticks until support vanishes, then falls again counting just one
    // tick.
    if (node.contact) {
      if (probe.supported(node.point)) return 20;
      node.contact = false;
      ticks = 1.0;
    }
    Vec3 start = node.point;
    double initialVelocity = node.fallSpeed;
    node.fallSpeed = Math.min(0.48, initialVelocity + 0.0245 * ticks);
    double intervalDrop =
        Math.min(0.75, (initialVelocity + node.fallSpeed) * 0.5 * ticks);
    Vec3 desired = start.m_82520_(0.0, -intervalDrop, 0.0);
    // Two alternating passes approximate both neighbour limits; the extra index-1 pass afterwards
    // lets the player anchor win.
    for (int solve = 0; solve < 2; solve++) {
      if (index > 0 && index - 1 != severedSegment) {
        desired = constrain(desired, nodes.get(index - 1).point, node.rest);
      }
      if (index + 1 < nodes.size() && index != severedSegment) {
        desired = constrain(desired, nodes.get(index + 1).point, nodes.get(index + 1).rest);
      }
    }
    if (intact() && index == 1) desired = constrain(desired, nodes.get(0).point, node.rest);
    // Records at most one sever request and halts the fall; the node retries on the next tick.
    if (intact() && probe.destructive(start, desired)) {
      if (pendingEnvironmentalSever < 0) {
        pendingEnvironmentalSever = Math.max(0, Math.min(nodes.size() - 2, index - 1));
      }
      node.fallSpeed = 0.0;
      return 1;
    }
    Vec3 accepted = probe.move(start, desired);
    if (accepted == null) {
      node.fallSpeed = 0.0;
      return 10;
    }
    // The move is refused if the straight span from either attached neighbour to the new spot is
    // obstructed.
    if ((index > 0 && index - 1 != severedSegment
            && !clearSpan(probe, nodes.get(index - 1).point, accepted))
        || (index + 1 < nodes.size()
            && index != severedSegment
            && !clearSpan(probe, nodes.get(index + 1).point, accepted))) {
      node.fallSpeed = 0.0;
      return 4;
    }
    // A shortened move means the node landed, so it becomes a contact and stops falling.
    if (accepted.m_82557_(desired) > 1.0e-8) {
      node.contact = true;
      node.fallSpeed = 0.0;
    }
    if (start.m_82557_(accepted) > 1.0e-8) {
      node.point = accepted;
      changed.accept(index - 1);
      changed.accept(index);
      refreshBend(index - 1);
      refreshBend(index);
      refreshBend(index + 1);
    }
    return node.contact ? 20 : 1;
  }

  private static boolean clearSpan(CollisionProbe probe, Vec3 start, Vec3 end) {
    Vec3 accepted = probe.move(start, end);
    // The span counts as clear only when the probe reaches within sqrt(0.001) ≈ 0.032 of end.
    return accepted != null && accepted.m_82557_(end) < 0.001;
  }

  /**
   * Only pulls inward: a point 3 from the anchor with rest 1.25 moves to 1.25 along the same
   * direction, and nearer points stay put.
   */
  private static Vec3 constrain(Vec3 point, Vec3 anchor, double rest) {
    Vec3 difference = point.m_82546_(anchor);
    double length = difference.m_82553_();
    return length > rest && length > 1.0e-8
        ? anchor.m_82549_(difference.m_82490_(rest / length))
        : point;
  }

  /**
   * Clamped projection onto the segment; a zero-length segment returns start.
   */
  public static Vec3 closest(Vec3 point, Vec3 start, Vec3 end) {
    Vec3 edge = end.m_82546_(start);
    double lengthSq = edge.m_82556_();
    double t =
        lengthSq < 1.0e-12
            ? 0.0
            : Math.max(0.0, Math.min(1.0, point.m_82546_(start).m_82526_(edge) / lengthSq));
    return start.m_82549_(edge.m_82490_(t));
  }

  /**
   * Rejects null and non-finite values, horizontal coordinates beyond 30,000,000 and heights
   * beyond 1,000,000.
   */
  public static boolean finite(Vec3 value) {
    return value != null
        && Double.isFinite(value.f_82479_)
        && Double.isFinite(value.f_82480_)
        && Double.isFinite(value.f_82481_)
        && Math.abs(value.f_82479_) <= 30_000_000.0
        && Math.abs(value.f_82481_) <= 30_000_000.0
        && Math.abs(value.f_82480_) <= 1_000_000.0;
  }
}
