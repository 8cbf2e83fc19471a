/*
 * An RTMP command message whose type is always COMMAND_AMF0. It passes its name, ids, length and
 * header to CommandMessage.
 */
package app.rtmp.command;

import com.pedro.rtmp.rtmp.chunk.ChunkStreamId;
import com.pedro.rtmp.rtmp.chunk.ChunkType;
import com.pedro.rtmp.rtmp.message.BasicHeader;
import com.pedro.rtmp.rtmp.message.MessageType;

import org.jetbrains.annotations.NotNull;

public final class CommandAmf0Message extends CommandMessage {

    @Override
    @NotNull
    public MessageType getMessageType() {
        return MessageType.COMMAND_AMF0;
    }

    public CommandAmf0Message(@NotNull String name, int transactionId, int streamId, int length,
                              @NotNull BasicHeader basicHeader) {
        super(name, transactionId, streamId, length, basicHeader);
    }

    /**
     * Each set mask bit swaps one argument for a default: 1 sets name to empty, 2 and 4 set
     * transactionId and streamId to 0, 8 sets length to 0, and 16 builds a TYPE_0 header on
     * OVER_CONNECTION. For example, mask 6 keeps name, length and header but zeroes both ids.
     */
    public CommandAmf0Message(String name, int transactionId, int streamId, int length, BasicHeader basicHeader, int mask, e4.b_2 marker) {
        this((mask & 1) != 0 ? "" : name, (mask & 2) != 0 ? 0 : transactionId, (mask & 4) != 0 ? 0 : streamId,
                (mask & 8) == 0 ? length : 0, (mask & 16) != 0 ? new BasicHeader(ChunkType.TYPE_0, com.pedro.rtmp.rtmp.chunk.ChunkStreamId.OVER_CONNECTION.b()) : basicHeader);
    }

}
