/*
 * An RTMP command message whose type is always COMMAND_AMF3. Its fields go unchanged to
 * CommandMessage.
 */
package app.rtmp.command;

import com.pedro.rtmp.rtmp.chunk.ChunkStreamId;
import com.pedro.rtmp.rtmp.chunk.ChunkType;
import com.pedro.rtmp.rtmp.message.BasicHeader;
import com.pedro.rtmp.rtmp.message.MessageType;

import org.jetbrains.annotations.NotNull;

public final class CommandAmf3Message extends CommandMessage {

    @Override
    @NotNull
    public MessageType getMessageType() {
        return MessageType.COMMAND_AMF3;
    }

    public CommandAmf3Message(@NotNull String name, int transactionId, int streamId, int length,
                              @NotNull BasicHeader basicHeader) {
        super(name, transactionId, streamId, length, basicHeader);
    }

    /**
     * The mask bits work as in the AMF0 variant: 1 empties the name, 2 and 4 zero the two ids, 8
     * zeroes length, and 16 replaces the header with a TYPE_0 one on OVER_CONNECTION. For example,
     * mask 17 empties the name and swaps the header.
     */
    public CommandAmf3Message(String name, int transactionId, int streamId, int length, BasicHeader basicHeader, int mask, e4.b_2 marker) {
        this((mask & 1) != 0 ? "" : name, (mask & 2) != 0 ? 0 : transactionId, (mask & 4) != 0 ? 0 : streamId,
                (mask & 8) == 0 ? length : 0, (mask & 16) != 0 ? new BasicHeader(ChunkType.TYPE_0, ChunkStreamId.OVER_CONNECTION.b()) : basicHeader);
    }

}
