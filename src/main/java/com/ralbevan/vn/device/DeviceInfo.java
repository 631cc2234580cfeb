package com.ralbevan.vn.device;

/**
 * A TV box found by RemoteActivity's discovery: the name it announced and the address it
 * announced from, which is the host the remote connects to.
 */
public class DeviceInfo {
	private String ip;
	private String name;

	public DeviceInfo(String ip, String name) {
		this.ip = ip;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}
}
