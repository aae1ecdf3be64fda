// Stand-in of the host platform (not its code): the message centre; messages are rows of entity message, so a run shows them.
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Sends the message and returns its id. */
    public static Long sendMessage(MessageInfo info) {
        DynamicObject message = new DynamicObject(EntityMetadataCache.getDataEntityType("message"));
        message.set("title", info.getTitle());
        message.set("content", info.getContent());
        message.set("userids", info.getUserIds());
        message.set("entitynumber", info.getEntityNumber());
        message.set("bizdataid", info.getBizDataId());
        message.set("type", info.getType());
        message.set("status", "sent");
        return (Long) Store.save(message);
    }

    public static void recallMessage(List<Long> messageIds) {
        for (DynamicObject message : Store.query("message", new QFilter[]{new QFilter("id", "in", messageIds)})) {
            message.set("status", "recalled");
            Store.save(message);
        }
    }
}
