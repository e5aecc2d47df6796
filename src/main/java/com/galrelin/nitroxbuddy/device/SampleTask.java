/*
 * Runs a sampling session on an AsyncTask. Subclasses queue readings from another thread through
 * enqueue, a background loop in sample drains them, and the readings are folded into a result once
 * the loop stops. onPreExecute must run first to set startTime and running. The loop then applies
 * the settings, calls prepare, and every 10 ms moves one queued reading into results, either
 * ending the run at the time limit or passing the reading, once past warmup, to filterSample.
 * filterSample keeps a sliding window whose average feeds buildResult, and in windowed mode it
 * stops the loop once the window is stable; each drained reading is also published to the listener
 * on the UI thread.
 */
package com.galrelin.nitroxbuddy.device;

import android.os.AsyncTask;

import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.device.values.DiveSettings;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;
import com.galrelin.nitroxbuddy.device.values.SensorResult;
import com.galrelin.nitroxbuddy.device.values.SensorResult.ResultStatus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class SampleTask extends AsyncTask<DiveSettings, GasReading, SensorResult>{
	private boolean cancelled;
	private boolean running;
	private boolean windowed;
	private long windowSeconds;
	private float tolerance;
	private boolean trimmed;
	/**
	 * Holds the readings used for the average: a time-based span in windowed mode, otherwise at
	 * most the five most recent.
	 */
	private List<GasReading> window = new ArrayList<GasReading>();
	/**
	 * Filled by enqueue from the sample source's thread and drained by the background loop, with
	 * access guarded by the queue's own monitor.
	 */
	private Queue<GasReading> pending = new LinkedList<GasReading>();
	/**
	 * Stays NotUsed unless reportError sets a failure status, which buildResult then returns in
	 * place of an average.
	 */
	private SensorResult.ResultStatus status = ResultStatus.NotUsed;
	private SampleListener listener;
	private List<GasReading> filtered = new ArrayList<GasReading>();
	/**
	 * Every drained reading in arrival order, including warmup readings and the one that hits the
	 * time limit. Subclasses lock on this list.
	 */
	protected List<GasReading> results = new ArrayList<GasReading>();
	private long minTime;
	private long maxTime;
	protected long startTime;

	public interface SampleListener{
		void onSample(GasReading reading);
		void onResult(SensorResult result);
	}

	public void setListener(SampleListener sampleListener){
		listener = sampleListener;
	}
	protected abstract void prepare();
	
	/**
	 * Setting running to false ends the loop after its current pass, and the stored status then
	 * takes the place of the average.
	 */
	protected void reportError(SensorResult.ResultStatus newStatus){
		this.status = newStatus;
		this.running = false;
	}

	protected void reportResult(SensorResult result){
		if(listener != null) listener.onResult(result);
	}

	protected void enqueue(GasReading reading){
		synchronized(pending){
			pending.add(reading);
		}
	}

	protected void notifyReading(GasReading... reading){
		// Only the first reading is forwarded, and publishProgress in sample always passes a
		// single one.
		if(listener != null) listener.onSample(reading[0]);
	}

	/**
	 * A maxMeasurementTime of zero or less clears both bounds, and a maxTime of 0 turns off the
	 * time limit. For example, warmupTime 5 and maxMeasurementTime 60 give a window from 5 to 65
	 * in time units.
	 */
	protected boolean applySettings(DiveSettings settings){
		if(settings.maxMeasurementTime > 0){
			minTime = settings.warmupTime;
			maxTime = settings.warmupTime + settings.maxMeasurementTime;
		}else{
			minTime = 0;
			maxTime = 0;
		}
		windowed = settings.autoEstimateMode;
		windowSeconds = settings.autoEstimateTime;
		tolerance = settings.autoEstimateError;
		return true;
	}

	protected void addFiltered(GasReading reading){
		synchronized(filtered){
			filtered.add(reading);
		}
	}

	protected SensorResult sample(DiveSettings... settings){
		if(settings == null || settings.length != 1){
			return new SensorResult(SensorResult.ResultStatus.InvalidSettingsError);
		}
		if(!applySettings(settings[0])){
			return new SensorResult(SensorResult.ResultStatus.InvalidSettingsError);
		}
		prepare();
		try{
			while(running){
				GasReading reading = null;
				synchronized(pending){
					// At most one reading is handled per pass, so a backlog drains at about one
					// reading per 10 ms sleep.
					if(!pending.isEmpty()){
						reading = pending.poll();
					}
				}
				if(reading != null){
					synchronized(results){
						results.add(reading);
					}
					// The reading that reaches maxTime is recorded but not filtered. Readings
					// before minTime are recorded and published only.
					if(maxTime > 0 && reading.time >= maxTime){
						stopAtLimit();
					}else if(reading.time >= minTime){
						filterSample(reading);
					}
					publishProgress(reading);
				}
				Thread.sleep(10);
				if(cancelled){
					running = false;
				}
			}
		}catch(InterruptedException e){
			// An interrupted sleep or an IllegalStateException from the loop skips buildResult
			// entirely.
			return new SensorResult(SensorResult.ResultStatus.InterruptedError);
		}catch(IllegalStateException e){
			return new SensorResult(SensorResult.ResultStatus.InterruptedError);
		}
		return buildResult();
	}

	protected float[] getValues(){
		return new float[]{averageSample().mix};
	}

	protected GasType[] getGasTypes(){
		return new GasType[]{averageSample().type};
	}
	
	public GasReading[] getResults(){
		synchronized(results){
			return results.toArray(new GasReading[results.size()]);
		}
	}
	
	public GasReading[] getFilteredResults(){
		synchronized(filtered){
			return filtered.toArray(new GasReading[filtered.size()]);
		}
	}
	
	@Override
	protected SensorResult doInBackground(DiveSettings... settings) {
		return sample(settings);
	}

	public void requestCancel(){
		this.cancelled = true;
	}

	protected void stopSampling(){
		running = false;
	}

	protected void stopAtLimit(){
		running = false;
	}

	protected SensorResult buildResult(){
		SensorResult result;
		// The checks run in this order: cancellation, then a reported error status, then an empty
		// results list, then the window average.
		if(cancelled) return new SensorResult(SensorResult.ResultStatus.Canceled);
		if(status != ResultStatus.NotUsed){
			result = new SensorResult(status);
		}else{
			synchronized(results){
				// Checks results rather than the window, so a run whose readings were all in
				// warmup or zero still returns the -1 average from averageSample.
				if(results.size() == 0){
					return new SensorResult(SensorResult.ResultStatus.InternalError);
				}
			}
			if(windowed){
				GasReading average = averageSample();
				// Here time is seconds since startTime at the time of the call, not a reading
				// time. A maxTime of 0 means no time limit.
				if(maxTime > 0 && average.time >= maxTime){
					result = new SensorResult(ResultStatus.TimeLimitExceeded, average.value, getValues(), getGasTypes(), (int) average.time, new Clock(startTime));
				}else{
					result = new SensorResult(ResultStatus.Stable, average.value, getValues(), getGasTypes(), (int) average.time, new Clock(startTime));
				}
			}else{
				GasReading average = averageSample();
				// Without windowed mode, the status is NotUsed and the average covers up to the
				// last five filtered readings.
				result = new SensorResult(ResultStatus.NotUsed, average.value, getValues(), getGasTypes(), (int) average.time, new Clock(startTime));
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(SensorResult result){
		reportResult(result);
	}

	/**
	 * Runs before doInBackground, so running must be set here for the loop to start. startTime is
	 * set here too, because subclasses register their reading source right after this, and a
	 * reading can arrive before doInBackground runs.
	 */
	@Override
	protected void onPreExecute(){
		startTime = currentTime();
		running = true;
		trimmed = false;
	}

	@Override
	protected void onProgressUpdate(GasReading... result){
		notifyReading(result);
	}

	protected void filterSample(GasReading reading){
		if(reading.value == 0){
			return;
		}
		if(windowed){
	 		window.add(reading);
	 		// Drops readings more than windowSeconds older than the newest one. For example, with
	 		// windowSeconds 30 and a newest time of 42.5, readings at 12.4 or earlier are removed
	 		// and one at 12.5 is kept.
	 		while(reading.time - window.get(0).time > windowSeconds){
	 			window.remove(0);
	 			trimmed = true;
	 		}
			// trimmed stays set for the rest of the run, so stability is checked only once the
			// window has spanned the full period. For example, tolerance 0.05 and an average of 20
			// give a band of 19 to 21.
			if(trimmed){
				// Stop once every reading in the full window lies within the tolerance band around the average
				boolean stable = true;
				GasReading average = averageSample();
				float max = average.value + (average.value * tolerance);
				float min = average.value - (average.value * tolerance);
				for(int i = 0;i < window.size(); i++){
					if(window.get(i).value > max || window.get(i).value < min){
						stable = false;
						break;
					}
				}
				if(stable){
					stopSampling();
				}
			}
		}else{
			window.add(reading);
			if(window.size() > 5){
				window.remove(0);
			}
		}
	}

	protected long currentTime(){
		return new Clock().getMillis();
	}
	protected float elapsedSeconds(){
		return (float)(currentTime() - startTime)/1000.0f;	
	}

	protected GasReading averageSample(){
		GasReading result = new GasReading();
		int count = 0;
		// Sums mix and value over the window, and the result takes its type from the first reading
		// seen while its own type is still Unknown or null.
		for(;count < window.size(); count++){
			GasReading reading = window.get(count);
			result.mix += reading.mix;
			result.value += reading.value;
			if(result.type == GasType.Unknown || result.type == null){
				result.type = reading.type;
			}
		}
		if(count > 0){
			result.mix /= (float)count;
			result.value /= (float)count;
		}else{
			// An empty window gives -1 for both mix and value, with the type NoGas.
			result.mix = -1;
			result.value = -1;
			result.type  = GasType.NoGas;
		}
		result.time = (float)(currentTime() - startTime)/1000.0f;
		return result;
	}
}
