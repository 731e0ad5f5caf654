package com.mellalor.P2PHD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** CPU facts of the phone, read from /sys/devices/system/cpu. */
public class MyDeviceInfo {

	private static final String CPU_DIR = "/sys/devices/system/cpu";

	/** Number of cpuN entries, or the processors the VM sees when they can't be listed. */
	public static int getCpuCoresNum() {
		File[] cpus = new File(CPU_DIR).listFiles(f -> f.getName().matches("cpu[0-9]+"));
		return cpus == null || cpus.length == 0 ? Runtime.getRuntime().availableProcessors() : cpus.length;
	}

	/** Highest frequency of cpu0 in GHz, 1.0 when it can't be read. */
	public static float getCpuFrequence() {
		try (BufferedReader r = new BufferedReader(new FileReader(CPU_DIR + "/cpu0/cpufreq/cpuinfo_max_freq"))) {
			return Long.parseLong(r.readLine().trim()) / 1000000f;
		} catch (Exception e) {
			return 1.0f;
		}
	}
}
