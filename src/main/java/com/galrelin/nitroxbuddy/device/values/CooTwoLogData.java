/*
 * Holds one device log in memory and converts it to and from the key-value record handled by
 * ValueWriter and ValueReader. write emits the source strings, a header group, and a samples group
 * with one sample group per entry. read rebuilds the same fields from those keys and reports
 * whether both groups were found. Samples accumulate through addSample, or are replaced as a whole
 * when read finds a samples group. The header's start time is stored as text, and both sides use
 * one fixed date pattern for it.
 */
package com.galrelin.nitroxbuddy.device.values;

import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;
import com.galrelin.common.util.Clock;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One log read from a device: optional source strings, an optional header and the sample list, all
 * kept under the record keys used in write and read.
 */
public class CooTwoLogData extends Serializable {
    private DiveData header;
    /**
     * Starts empty so that addSample works before any read.
     */
    private List<Sample> samples = new ArrayList<Sample>();
    private String source;
    private String sourceType;
    private String sourceName;

    public DiveData getHeader() {
        return header;
    }

    public void setHeader(DiveData header) {
        this.header = header;
    }

    public void addSample(Sample sample) {
        samples.add(sample);
    }

    public void setSource(String value) {
        source = value;
    }

    public void setSourceType(String value) {
        sourceType = value;
    }

    public void setSourceName(String value) {
        sourceName = value;
    }

    public String getSource() {
        return source;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * toArray builds a new array on every call, so changing the returned array leaves the stored
     * list untouched.
     */
    public Sample[] getSamples() {
        return samples.toArray(new Sample[samples.size()]);
    }

    public int getSampleCount() {
        return samples.size();
    }

    @Override
    public void write(ValueWriter writer) throws RecordException {
        // Null source strings are left out of the record; read reads all three keys as
        // optional.
        if (source != null)
            writer.writeOptionalString( "source", source );
        if (sourceType != null)
            writer.writeOptionalString("source_type", sourceType );
        if (sourceName != null)
            writer.writeOptionalString("source_name", sourceName );

        if (header != null) {
            writer.beginGroup("header");
            writer.writeBoolean("completed", header.flag);
            writer.writeInt("diveTime", header.duration);
            writer.writeInt("logNumber", header.logNumber);
            writer.writeInt("numSamples", header.sampleCount);
            // This pattern must match the one parsed in read, or every read falls back to the
            // fixed default Clock.
            writer.writeString("startTime", header.dateTime.format( "yyyy-MM-dd HH:mm:ss"));
            writer.endGroup();
        }

        writer.beginGroup("samples");
        for (Sample sample : samples) {
            // Each sample gets its own "sample" group nested inside "samples". read walks these
            // groups one by one with readObject.
            writer.beginGroup("sample");
            writer.writeOptionalFloat("time", (float) sample.time);
            writer.writeOptionalFloat("press", sample.ambientPressure);
            writer.writeOptionalFloat("temp", sample.temperature);
            writer.writeOptionalFloat("o2_mix", sample.oxygen);
            writer.writeOptionalFloat("o2_mv", sample.millivolts);
            writer.writeOptionalFloat("co_mix", sample.carbonMonoxide);
            writer.writeOptionalFloat("co_adc", sample.coAdc);
            writer.writeOptionalInt("r", sample.count);
            writer.endGroup();
        }
        writer.endGroup();
    }

    @Override
    public boolean read(ValueReader reader) {
        // Stays false unless both the header group and the samples group are found. The source
        // strings are still assigned even when the result is false.
        boolean result = false;

        // Each holder is reused across many reads, so every field copies getValue() straight after
        // its own read, before the next read overwrites the holder.
        Persisted<Boolean> booleanValue = new Persisted<Boolean>();
        Persisted<Integer> intValue = new Persisted<Integer>();
        Persisted<Float> floatValue = new Persisted<Float>();
        Persisted<String> stringValue = new Persisted<String>();

        reader.readOptionalString("source", stringValue);
        source = stringValue.getValue();
        reader.readOptionalString("source_type", stringValue);
        sourceType = stringValue.getValue();
        reader.readOptionalString("source_name", stringValue);
        sourceName = stringValue.getValue();

        if (reader.beginGroup("header")) {
            // A new DiveData is created only when a header group exists; otherwise header keeps
            // whatever value it held before this call.
            header = new DiveData();
            reader.readBoolean("completed", booleanValue);
            header.flag = booleanValue.getValue();
            reader.readInt("diveTime", intValue);
            header.duration = intValue.getValue();
            reader.readInt("logNumber", intValue);
            header.logNumber = intValue.getValue();
            reader.readInt("numSamples", intValue);
            header.sampleCount = intValue.getValue();
            reader.readString("startTime", stringValue);
            try {
                // Parses with the same pattern that write formats with. On a ParseException, the
                // catch block substitutes a fixed default Clock rather than failing the whole
                // read.
                header.dateTime = new Clock( Clock.createDateFormat( "yyyy-MM-dd HH:mm:ss").parse( stringValue.getValue() ));
            } catch (ParseException ex) {
                header.dateTime = new Clock(2000, 0, 1);
            }
            // The header group is closed before samples is opened, so samples is looked up beside
            // header rather than inside it, which matches the layout write produces.
            reader.endGroup();

            if (reader.beginGroup("samples")) {
                // A null first argument fetches the first "sample" element. Each later call passes
                // the previous element to get the next one, and a null result ends the loop, so an
                // empty samples group yields an empty list.
                Object element = reader.readObject( null, "sample" );

                // The list is replaced only here. Samples added through addSample, or left from an
                // earlier read, are dropped once a samples group is found.
                samples = new ArrayList<Sample>();
                while (element != null) {
                    // Every field starts at zero and is then overwritten by the reads below.
                    Sample sample = new Sample(0f, 0f, 0f, 0, 0f, 0f, 0f, 0f);

                    reader.readOptionalInt("time", intValue);
                    sample.time = intValue.getValue();
                    reader.readOptionalFloat("press", floatValue);
                    sample.ambientPressure = floatValue.getValue();
                    reader.readOptionalFloat("temp", floatValue);
                    sample.temperature = floatValue.getValue();
                    reader.readOptionalFloat("o2_mix", floatValue);
                    sample.oxygen = floatValue.getValue();
                    reader.readOptionalFloat("o2_mv", floatValue);
                    sample.millivolts = floatValue.getValue();
                    reader.readOptionalFloat("co_mix", floatValue);
                    sample.carbonMonoxide = floatValue.getValue();
                    reader.readOptionalFloat("co_adc", floatValue);
                    sample.coAdc = floatValue.getValue();
                    reader.readOptionalInt("r", intValue);
                    sample.count = intValue.getValue();
                    samples.add(sample);

                    element = reader.readObject( element, "sample" );
                }

                reader.endGroup();

                // Reached only after the header and samples groups were both opened and closed.
                result = true;
            }
        }

        return result;
    }
}
