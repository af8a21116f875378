/*
 * Reads a geometry JSON resource and turns each named bone into a single point in model space.
 * load parses the first entry of minecraft:geometry and keeps one BoneNode per bone, holding its
 * pivot, rotation and anchor; the anchor is the pivot, or failing that a volume-weighted cube
 * center. It then moves every anchor through the bone's own rotation and those of its ancestors.
 * resolve picks a point from the resulting map using a pipe-separated alias list. Every failure,
 * from a missing resource to malformed JSON, ends in an empty map rather than an exception.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen.assembly;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Загрузчик anchor-точек костей из {@code .geo.json}-модели.
 *
 * <p>
 * Берёт pivot/cubes/rotation из {@code .geo.json}, проходит по цепочке родительских костей
 * и возвращает точку привязки каждой кости.
 * </p>
 */
public final class DroneModelBoneAnchors {

    private DroneModelBoneAnchors() {
    }

    public static Map<String, Vec3> load(Minecraft minecraft, ResourceLocation geometryResource) {
        // Null inputs, a missing resource, an empty geometry list and an empty bones list each
        // return an empty map.
        if (minecraft == null || geometryResource == null) {
            return Collections.emptyMap();
        }

        Optional<Resource> resource =
                minecraft.m_91098_().m_213713_(geometryResource);

        if (resource.isEmpty()) {
            return Collections.emptyMap();
        }

        // The reader is closed by try-with-resources. RuntimeException is caught as well because
        // Gson's getAs calls throw on unexpected types, so a malformed file also yields an empty
        // map.
        try (Reader reader = resource.get().m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray geometry = root.getAsJsonArray("minecraft:geometry");

            if (geometry == null || geometry.size() == 0) {
                return Collections.emptyMap();
            }

            // Only the first geometry entry is read; any further models in the file are ignored.
            JsonObject firstGeometry = geometry.get(0).getAsJsonObject();
            JsonArray boneArray = firstGeometry.getAsJsonArray("bones");

            if (boneArray == null || boneArray.size() == 0) {
                return Collections.emptyMap();
            }

            Map<String, BoneNode> nodes = new HashMap<>();

            for (JsonElement element : boneArray) {
                if (!element.isJsonObject()) {
                    continue;
                }

                JsonObject bone = element.getAsJsonObject();

                // Unnamed bones are skipped. A duplicate name replaces the earlier entry, because
                // put overwrites it.
                if (!bone.has("name")) {
                    continue;
                }

                String name = bone.get("name").getAsString();
                String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                Vec3 pivot = vector(bone.getAsJsonArray("pivot"));
                // A bone with neither a three-element pivot nor a usable cube has no anchor and is
                // dropped. Dropping it also ends the parent walk for any child that names it.
                Vec3 anchor = pivot != null ? pivot : cubeBoundsCenter(bone);

                Vec3 rotation = vector(bone.getAsJsonArray("rotation"));

                if (anchor == null) {
                    continue;
                }

                // A missing pivot or rotation is stored as the zero vector, so a cube-centered
                // bone without a pivot rotates about the origin.
                nodes.put(name, new BoneNode(
                        name,
                        parent,
                        pivot == null ? Vec3.f_82478_ : pivot,
                        rotation == null ? Vec3.f_82478_ : rotation,
                        anchor
                ));
            }

            Map<String, Vec3> anchors = new HashMap<>();

            for (BoneNode node : nodes.values()) {
                anchors.put(node.name(), resolveHierarchyPoint(node, nodes));
            }

            return Collections.unmodifiableMap(anchors);
        } catch (IOException | RuntimeException ignored) {
            return Collections.emptyMap();
        }
    }

    @Nullable
    public static Vec3 resolve(Map<String, Vec3> anchors, String boneBinding) {
        if (boneBinding == null || boneBinding.isBlank() || anchors.isEmpty()) {
            return null;
        }

        for (String alias : boneBinding.split("\\|")) {
            Vec3 value = anchors.get(alias.trim());

            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Applies the bone's own rotation about its pivot first, then each parent's in turn up to the
     * root. The visited set stops cycles: with A parented to B and B parented to A, each is
     * applied once and the loop ends. An unknown parent name also ends the walk.
     */
    private static Vec3 resolveHierarchyPoint(BoneNode source, Map<String, BoneNode> nodes) {
        Vec3 point = source.anchor();
        Set<String> visited = new HashSet<>();
        BoneNode current = source;

        while (current != null && visited.add(current.name())) {
            point = rotateAroundPivot(point, current.pivot(), current.rotationDegrees());
            current = current.parentName() == null ? null : nodes.get(current.parentName());
        }

        return point;
    }

    /**
     * Rotates about X, then Y, then Z, each around the pivot. For point (1,0,0), zero pivot and
     * rotation (0,0,90), the X and Y steps leave it unchanged, and the Z step gives x = cos 90 ≈ 0
     * and y = sin 90 = 1, so the result is (0,1,0).
     */
    private static Vec3 rotateAroundPivot(Vec3 point, Vec3 pivot, Vec3 rotationDegrees) {
        // An exactly zero rotation returns the point unchanged and skips the trigonometry.
        if (rotationDegrees.equals(Vec3.f_82478_)) {
            return point;
        }

        double x = point.f_82479_ - pivot.f_82479_;
        double y = point.f_82480_ - pivot.f_82480_;
        double z = point.f_82481_ - pivot.f_82481_;

        double rx = Math.toRadians(rotationDegrees.f_82479_);
        double ry = Math.toRadians(rotationDegrees.f_82480_);
        double rz = Math.toRadians(rotationDegrees.f_82481_);

        double cosX = Math.cos(rx);
        double sinX = Math.sin(rx);
        double nextY = y * cosX - z * sinX;
        double nextZ = y * sinX + z * cosX;
        y = nextY;
        z = nextZ;

        double cosY = Math.cos(ry);
        double sinY = Math.sin(ry);
        double nextX = x * cosY + z * sinY;
        nextZ = -x * sinY + z * cosY;
        x = nextX;
        z = nextZ;

        double cosZ = Math.cos(rz);
        double sinZ = Math.sin(rz);
        nextX = x * cosZ - y * sinZ;
        nextY = x * sinZ + y * cosZ;

        return new Vec3(nextX + pivot.f_82479_, nextY + pivot.f_82480_, z + pivot.f_82481_);
    }

    /**
     * Averages the cube centers weighted by volume, with a floor of 1 so flat cubes still count. A
     * cube at (0,0,0) with size (2,2,2) has center (1,1,1) and weight 8. A cube at (4,0,0) with
     * size (1,0,1) has center (4.5,0,0.5) and weight 1. The x result is (8 + 4.5) / 9 ≈ 1.39.
     */
    @Nullable
    private static Vec3 cubeBoundsCenter(JsonObject bone) {
        JsonArray cubes = bone.getAsJsonArray("cubes");
        if (cubes == null || cubes.size() == 0) {
            return null;
        }

        double weightedX = 0.0D;
        double weightedY = 0.0D;
        double weightedZ = 0.0D;
        double totalWeight = 0.0D;

        for (JsonElement element : cubes) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject cube = element.getAsJsonObject();
            Vec3 origin = vector(cube.getAsJsonArray("origin"));
            Vec3 size = vector(cube.getAsJsonArray("size"));

            if (origin == null || size == null) {
                continue;
            }

            Vec3 center = new Vec3(
                    origin.f_82479_ + size.f_82479_ * 0.5D,
                    origin.f_82480_ + size.f_82480_ * 0.5D,
                    origin.f_82481_ + size.f_82481_ * 0.5D
            );

            Vec3 cubePivot = vector(cube.getAsJsonArray("pivot"));
            Vec3 cubeRotation = vector(cube.getAsJsonArray("rotation"));

            // A cube's own rotation is applied only when the cube gives both a pivot and a
            // rotation.
            if (cubePivot != null && cubeRotation != null) {
                center = rotateAroundPivot(center, cubePivot, cubeRotation);
            }

            double weight = Math.max(1.0D, size.f_82479_ * size.f_82480_ * size.f_82481_);
            weightedX += center.f_82479_ * weight;
            weightedY += center.f_82480_ * weight;
            weightedZ += center.f_82481_ * weight;
            totalWeight += weight;
        }

        // Each counted cube adds at least 1, so this holds only when no cube had both an origin
        // and a size.
        if (totalWeight <= 0.0D) {
            return null;
        }

        return new Vec3(
                weightedX / totalWeight,
                weightedY / totalWeight,
                weightedZ / totalWeight
        );
    }

    @Nullable
    private static Vec3 vector(JsonArray array) {
        // Arrays shorter than three give null and extra elements are ignored. A non-numeric
        // element throws, and load catches that.
        if (array == null || array.size() < 3) {
            return null;
        }

        return new Vec3(
                array.get(0).getAsDouble(),
                array.get(1).getAsDouble(),
                array.get(2).getAsDouble()
        );
    }

    /**
     * One parsed bone. pivot and rotationDegrees are never null here, and anchor is the unrotated
     * point that resolveHierarchyPoint later moves.
     */
    private record BoneNode(
            String name,
            @Nullable String parentName,
            Vec3 pivot,
            Vec3 rotationDegrees,
            Vec3 anchor
    ) {
    }
}
