// Stand-in for net.minecraft.network.syncher.EntityDataSerializers: the serializers for synced entity data types.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EntityDataSerializers {
    /**
     * Only thirteen data types are defined here, while Minecraft also has serializers for types
     * such as block states, particles and poses.
     */
    public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.m_238095_((b, v) -> b.writeByte(v), b -> b.readByte());
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.m_238095_((b, v) -> b.m_130130_(v), b -> b.m_130242_());
    public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.m_238095_((b, v) -> b.m_130103_(v), b -> b.m_130258_());
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.m_238095_((b, v) -> b.writeFloat(v), b -> b.readFloat());
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.m_238095_((b, v) -> b.m_130070_(v), b -> b.m_130277_());
    public static final EntityDataSerializer<Component> f_135031_ = EntityDataSerializer.m_238095_((b, v) -> b.m_130083_(v), b -> b.m_130238_());
    public static final EntityDataSerializer<ItemStack> f_135033_ = EntityDataSerializer.of((b, v) -> b.m_130055_(v), b -> b.m_130267_(), ItemStack::m_41777_);
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.m_238095_((b, v) -> b.writeBoolean(v), b -> b.readBoolean());
    public static final EntityDataSerializer<BlockPos> f_135038_ = EntityDataSerializer.m_238095_((b, v) -> b.m_130064_(v), b -> b.m_130135_());
    public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = EntityDataSerializer.m_238095_(
        (b, v) -> b.m_236835_(v, (bb, p) -> bb.m_130064_(p)), b -> b.m_236860_(bb -> bb.m_130135_()));
    public static final EntityDataSerializer<Direction> f_135040_ = EntityDataSerializer.m_238095_((b, v) -> b.m_130068_(v), b -> b.m_130066_(Direction.class));
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.m_238095_(
        (b, v) -> b.m_236835_(v, (bb, u) -> bb.m_130077_(u)), b -> b.m_236860_(bb -> bb.m_130259_()));
    public static final EntityDataSerializer<CompoundTag> f_135042_ = EntityDataSerializer.of((b, v) -> b.m_130079_(v), b -> b.m_130260_(), CompoundTag::m_6426_);

    private EntityDataSerializers() {
    }
}
