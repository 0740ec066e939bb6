package com.main.dh;

import com.main.dh.dto.DataHandlerSettings;
import com.main.dh.exception.DataHandlerException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the platform that loads a connector: java com.main.dh.ConnectorRunner SETTINGS CLASS
 * reads the settings file, creates the connector class, then reads lines "method request" from
 * standard input, where request is a JSON file or inline JSON, and prints each call's result, or
 * "error CODE message" for an exception, on one line.
 */
public class ConnectorRunner {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			properties.load(reader);
		}
		DataHandlerSettings settings = new DataHandlerSettings(properties);
		Object connector = Class.forName(args[1]).getDeclaredConstructor().newInstance();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			String[] call = line.trim().split("\\s+", 2);
			if (!call[0].isEmpty()) {
				System.out.println(call(connector, call, settings));
			}
		}
	}

	private static String call(Object connector, String[] call, DataHandlerSettings settings) {
		try {
			String request = call.length < 2 ? "{}" : call[1].startsWith("{") ? call[1]
					: new String(Files.readAllBytes(Paths.get(call[1])), StandardCharsets.UTF_8);
			return String.valueOf(connector.getClass().getMethod(call[0], JSONObject.class, DataHandlerSettings.class)
					.invoke(connector, new JSONParser().parse(request), settings));
		} catch (Exception e) {
			Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
			String text = error instanceof DataHandlerException
					? ((DataHandlerException) error).getErrorCode() + " " + error.getMessage() : error.toString();
			return ("error " + text).replaceAll("\\s+", " ");
		}
	}
}
