/*
 * History query over channel ids and a time range. The constructor leaves type at 0, which asks
 * for the row-shaped answer; the channel subclass sets 1.
 */
package top.itembox.fbox.model.hdata;

import java.util.List;

/**
 * 按行查询历史数据的参数。type 告诉服务端以哪种形状应答：0 按行，1 按通道。
 */
public class GetByRowHdataArgs {
    public int type;
    public List<Long> ids;
    public long begin;
    public long end;
    public int limit;
    public int tr;

    public GetByRowHdataArgs(List<Long> channelIds, long begin, long end, int limit, int tr) {
        this.ids = channelIds;
        this.begin = begin;
        this.end = end;
        this.limit = limit;
        this.tr = tr;
    }
}
