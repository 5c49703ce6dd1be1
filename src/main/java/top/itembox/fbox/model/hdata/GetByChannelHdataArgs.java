/*
 * Same query fields as the row form, with type overwritten to 1 after the parent constructor
 * leaves it at 0.
 */
package top.itembox.fbox.model.hdata;

import java.util.List;

/**
 * 按通道查询历史数据的参数，字段同 {@link GetByRowHdataArgs}，type 为 1。
 */
public class GetByChannelHdataArgs extends GetByRowHdataArgs {

    public GetByChannelHdataArgs(List<Long> channelIds, long begin, long end, int limit, int tr) {
        super(channelIds, begin, end, limit, tr);
        this.type = 1;
    }
}
