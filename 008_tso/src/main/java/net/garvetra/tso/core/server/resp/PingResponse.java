/*
 * Ping response whose result lists commands, each an id plus a type named by its slug.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class PingResponse extends BaseResponse {

	public Result result;

	public static class Result {
		public List<Command> commands;
	}

	public static class Command {
		public int id;
		public CommandType type;
	}

	public static class CommandType {
		public String slug;
	}

}
