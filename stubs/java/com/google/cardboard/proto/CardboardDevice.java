// Stand-in for the Cardboard SDK's CardboardDevice proto: DeviceParams in the real wire form
// (screen_to_lens_distance 3, inter_lens_distance 4, left_eye_field_of_view_angles 5, tray_to_lens_distance 6,
// distortion_coefficients 7, vertical_alignment 11; other fields such as vendor, model and primary_button are kept as read).
package com.google.cardboard.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CardboardDevice {
    private CardboardDevice() { }

    public static final class DeviceParams {
        public enum VerticalAlignmentType { BOTTOM, CENTER, TOP }

        private float screen, inter, tray;
        private int alignment, has;
        private final List<Float> angles = new ArrayList<>(), coefficients = new ArrayList<>();
        private byte[] other = {};

        private DeviceParams copy() {
            DeviceParams p = new DeviceParams();
            p.screen = screen; p.inter = inter; p.tray = tray; p.alignment = alignment; p.has = has; p.other = other;
            p.angles.addAll(angles); p.coefficients.addAll(coefficients);
            return p;
        }

        public float getScreenToLensDistance() { return screen; }
        public float getInterLensDistance() { return inter; }
        public float getTrayToLensDistance() { return tray; }
        public int getLeftEyeFieldOfViewAnglesCount() { return angles.size(); }
        public List<Float> getLeftEyeFieldOfViewAnglesList() { return Collections.unmodifiableList(angles); }
        public int getDistortionCoefficientsCount() { return coefficients.size(); }
        public List<Float> getDistortionCoefficientsList() { return Collections.unmodifiableList(coefficients); }
        public float getDistortionCoefficients(int index) { return coefficients.get(index); }
        /** An unknown number reads as the default, BOTTOM. */
        public VerticalAlignmentType getVerticalAlignment() {
            return alignment > 0 && alignment < 3 ? VerticalAlignmentType.values()[alignment] : VerticalAlignmentType.BOTTOM;
        }

        public static DeviceParams parseFrom(byte[] data) throws InvalidProtocolBufferException {
            DeviceParams p = new DeviceParams();
            CodedInputStream in = CodedInputStream.newInstance(data);
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            try {
                for (int start = 0, tag; (tag = in.readTag()) != 0; start = in.getTotalBytesRead()) {
                    int field = WireFormat.getTagFieldNumber(tag), type = WireFormat.getTagWireType(tag);
                    if (field == 3 && type == WireFormat.WIRETYPE_FIXED32) { p.screen = in.readFloat(); p.has |= 1; }
                    else if (field == 4 && type == WireFormat.WIRETYPE_FIXED32) { p.inter = in.readFloat(); p.has |= 2; }
                    else if (field == 6 && type == WireFormat.WIRETYPE_FIXED32) { p.tray = in.readFloat(); p.has |= 4; }
                    else if (field == 11 && type == WireFormat.WIRETYPE_VARINT) { p.alignment = in.readEnum(); p.has |= 8; }
                    else if (field == 5 || field == 7) read(in, type, field == 5 ? p.angles : p.coefficients);
                    else if (in.skipField(tag)) rest.write(data, start, in.getTotalBytesRead() - start);
                    else break;
                }
            } catch (IOException e) {
                throw e instanceof InvalidProtocolBufferException i ? i : new InvalidProtocolBufferException(e);
            }
            p.other = rest.toByteArray();
            return p;
        }

        /** A repeated float, packed or one at a time. */
        private static void read(CodedInputStream in, int type, List<Float> list) throws IOException {
            if (type == WireFormat.WIRETYPE_FIXED32) { list.add(in.readFloat()); return; }
            // A field 5 or 7 with another wire type throws here, where protobuf's parser would
            // keep it as an unknown field.
            if (type != WireFormat.WIRETYPE_LENGTH_DELIMITED) throw new InvalidProtocolBufferException("Wire type " + type);
            int limit = in.pushLimit(in.readRawVarint32());
            while (in.getBytesUntilLimit() > 0) list.add(in.readFloat());
            in.popLimit(limit);
        }

        public byte[] toByteArray() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            try {
                if ((has & 1) != 0) out.writeFloat(3, screen);
                if ((has & 2) != 0) out.writeFloat(4, inter);
                write(out, 5, angles);
                if ((has & 4) != 0) out.writeFloat(6, tray);
                write(out, 7, coefficients);
                if ((has & 8) != 0) out.writeEnum(11, alignment);
                out.writeRawBytes(other);
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }

        private static void write(CodedOutputStream out, int field, List<Float> list) throws IOException {
            if (list.isEmpty()) return;
            out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
            out.writeUInt32NoTag(4 * list.size());
            for (float value : list) out.writeFloatNoTag(value);
        }

        public static Builder newBuilder() { return new Builder(new DeviceParams()); }
        public Builder toBuilder() { return new Builder(copy()); }

        public static final class Builder {
            private final DeviceParams p;

            private Builder(DeviceParams params) { p = params; }

            public Builder setScreenToLensDistance(float value) { p.screen = value; p.has |= 1; return this; }
            public Builder setInterLensDistance(float value) { p.inter = value; p.has |= 2; return this; }
            public Builder setTrayToLensDistance(float value) { p.tray = value; p.has |= 4; return this; }
            public Builder setVerticalAlignment(VerticalAlignmentType value) { p.alignment = value.ordinal(); p.has |= 8; return this; }
            public Builder addLeftEyeFieldOfViewAngles(float value) { p.angles.add(value); return this; }
            public Builder addDistortionCoefficients(float value) { p.coefficients.add(value); return this; }
            public Builder clearDistortionCoefficients() { p.coefficients.clear(); return this; }
            public DeviceParams build() { return p.copy(); }
        }
    }
}
