package host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import renderer.ShadowGPUImage;

/**
 * The app's start: launches MainActivity under Robolectric with the Flutter stand-in and plays the
 * Dart side's part from the file named by -Dcalls. One line each:
 * <pre>
 *   CHANNEL METHOD [JSON arguments]   call a platform method ("@path" strings become the file's bytes)
 *   listen CHANNEL / cancel CHANNEL    listen on an event channel, or stop
 *   tag                                hold the phone-case tag to the phone
 *   wait MS                            let MS milliseconds pass
 *   &amp; LINE                             run LINE without waiting for it to settle
 * </pre>
 * After each line the main looper and the app's threads run until a second passes with nothing new;
 * each reply, invokeMethod and event is printed as it arrives. The BLE label is nearby throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final long QUIET_MILLIS = 1000;

	private AndroidHost host;
	private int printed;

	@Test
	public void run() throws Exception {
		String calls = System.getProperty("calls", "");
		if (calls.isEmpty()) return;
		Path file = Paths.get(calls).toAbsolutePath();
		host = new AndroidHost();
		System.out.println("registered channels: " + host.activity.get().getFlutterEngine().getDartExecutor().registeredChannels());
		for (String line : Files.readAllLines(file)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			boolean background = line.startsWith("&") || line.startsWith("wait");
			ShadowGPUImage renderer = ShadowGPUImage.last;
			run(line.startsWith("&") ? line.substring(1).trim() : line, file.getParent());
			if (!background) settle();
			if (ShadowGPUImage.last != renderer && ShadowGPUImage.last.getFilter() != null) {
				System.out.println("< renderer got " + describe(ShadowGPUImage.last.getFilter()));
			}
		}
		host.close();
		printNew();
	}

	private void run(String line, Path dir) throws Exception {
		String[] words = line.split("\\s+", 3);
		switch (words[0]) {
			case "tag":
				host.presentTag();
				break;
			case "wait":
				long end = System.currentTimeMillis() + Long.parseLong(words[1]);
				while (System.currentTimeMillis() < end) {
					host.pump(50);
					printNew();
				}
				break;
			case "listen":
				host.dart.listen(words[1]);
				break;
			case "cancel":
				host.dart.call(words[1], "cancel", null);
				break;
			default:
				Object arguments = words.length < 3 ? null : value(new JSONObject(words[2]), dir);
				host.dart.call(words[0], words[1], arguments);
		}
	}

	/** Runs until a second passes with nothing new and no task waiting on the main looper. */
	private void settle() {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < QUIET_MILLIS || !host.looperIdle()) {
			host.pump(50);
			if (printNew()) quietSince = System.currentTimeMillis();
		}
	}

	private boolean printNew() {
		List<Object> record = host.dart.record();
		for (Object entry : record.subList(printed, record.size())) System.out.println("< " + entry);
		boolean any = record.size() > printed;
		printed = record.size();
		return any;
	}

	/** JSON as Flutter's codec hands it over: maps, lists, numbers, strings; "@path" as bytes. */
	private static Object value(Object json, Path dir) throws Exception {
		if (json instanceof JSONObject) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, value(((JSONObject) json).get(key), dir));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).get(i), dir));
			return list;
		}
		if (json instanceof String && ((String) json).startsWith("@")) {
			return Files.readAllBytes(dir.resolve(((String) json).substring(1)));
		}
		return json == JSONObject.NULL ? null : json;
	}

	/** A filter with the values its setters stored; a group with its filters in order. */
	static String describe(GPUImageFilter filter) throws IllegalAccessException {
		if (filter instanceof GPUImageFilterGroup) {
			List<String> parts = new ArrayList<>();
			for (GPUImageFilter child : ((GPUImageFilterGroup) filter).getFilters()) parts.add(describe(child));
			return "GPUImageFilterGroup" + parts;
		}
		StringBuilder text = new StringBuilder(filter.getClass().getSimpleName()).append('{');
		for (Class<?> type = filter.getClass(); type != GPUImageFilter.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				Class<?> kind = field.getType();
				if (Modifier.isStatic(field.getModifiers()) || !(kind == float.class || kind == boolean.class || kind == float[].class)) continue;
				field.setAccessible(true);
				Object value = field.get(filter);
				text.append(field.getName()).append('=').append(value instanceof float[] ? Arrays.toString((float[]) value) : value).append(' ');
			}
		}
		return text.toString().trim() + '}';
	}
}
