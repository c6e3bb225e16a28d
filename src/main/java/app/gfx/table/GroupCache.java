/*
 * Caches parsed BinGroup objects from one BinArchive, looked up by groupId. loadGroup first checks
 * the group it returned last, then scans the array, then parses into the first empty slot; once
 * every slot is filled, it replaces slots in round-robin order via nextSlot. The size getters read
 * the group returned last, giving -1 for width and height, or 0 for the origin, before any load.
 */
package app.gfx.table;

import lib.core.graphics.BinArchive;

public class GroupCache {
    private BinGroup[] groups; // 已缓存的分组
    public BinGroup current; // 最近一次取得的分组
    private int capacity; // 缓存容量
    private int nextSlot; // 缓存满时下一个被替换的位置
    private BinArchive source; // 分组数据来源

    public GroupCache(String name, int size) {
        this.capacity = 0;
        this.nextSlot = 0;
        // A failure to open or load the archive is rethrown as a RuntimeException carrying the
        // cause's message.
        try {
            this.source = new BinArchive(name);
            this.source.load();
        } catch (Exception e) {
            throw new RuntimeException(new StringBuffer().append("error when new SimpleGroups's binData!").append(e.getMessage()).toString());
        }
        // The capacity is fixed at 105 whatever size is passed.
        this.capacity = 105;
        this.groups = new BinGroup[this.capacity];
        this.current = null;
    }

    public final int getWidth() {
        return this.current != null ? this.current.width : -1;
    }

    public final int getHeight() {
        return this.current != null ? this.current.height : -1;
    }

    public final int getOriginX() {
        return this.current != null ? this.current.originX : 0;
    }

    public final int getOriginY() {
        return this.current != null ? this.current.originY : 0;
    }

    public final BinGroup loadGroup(int groupId) {
        int i;
        if (this.current != null && this.current.groupId == groupId) {
            return this.current;
        }
        for (i = 0; i < this.capacity; i++) {
            if (this.groups[i] != null && this.groups[i].groupId == groupId) {
                this.current = this.groups[i];
                return this.current;
            }
        }
        for (i = 0; i < this.capacity; i++) {
            if (this.groups[i] == null) {
                this.groups[i] = new BinGroup(groupId);
                this.groups[i].parse(this.source.getData(), this.source.getOffset(groupId));
                this.current = this.groups[i];
                return this.current;
            }
        }
        // 缓存已满：轮流替换
        this.current = null;
        this.current = new BinGroup(groupId);
        this.current.parse(this.source.getData(), this.source.getOffset(groupId));
        // The evicted group is reset, so a caller still holding it sees null arrays. With 105
        // slots, the 106th distinct id replaces slot 0 and moves nextSlot to 1.
        this.groups[this.nextSlot].reset();
        this.groups[this.nextSlot] = null;
        this.groups[this.nextSlot] = this.current;
        this.nextSlot++;
        this.nextSlot %= this.capacity;
        return this.current;
    }

    private GroupCache() {}
}
