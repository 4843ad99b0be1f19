package com.sollaza.commons.design;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaza.commons.context.ContextVariablesParser;
import com.sollaza.workflow.core.template.Flow;
import com.sollaza.workflow.core.template.FlowRole;
import com.sollaza.workflow.core.template.Node;
import com.sollaza.workflow.core.template.Route;
import com.sollaza.workflow.core.template.RouteRelation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's design store. On first use it reads the flow templates named by the
 * setting design.templates (JSON documents on the class path or files, comma-separated) and
 * assembles each through the templates' own append. A route names its destination node by id in
 * f_i_dest_node, and a node names its processor roles by id in f_i_processors.
 */
public class DesignObjectFactory {
	private static DesignObjectFactory singleton;

	private final Map<String, DesignObject> objects = new HashMap<String, DesignObject>();
	private final Gson gson = new Gson();

	public static synchronized DesignObjectFactory instance() {
		if (singleton == null) {
			singleton = new DesignObjectFactory();
			singleton.load();
		}
		return singleton;
	}

	public DesignObject getObject(String id) {
		return id == null ? null : objects.get(id);
	}

	void register(DesignObject object) {
		objects.put(object.getId(), object);
	}

	void unregister(DesignObject object) {
		objects.remove(object.getId());
	}

	private void load() {
		String names = ContextVariablesParser.instance().get("design.templates");
		if (names == null || names.trim().isEmpty()) {
			return;
		}
		for (String name : names.split(",")) {
			try (Reader reader = new InputStreamReader(open(name.trim()), StandardCharsets.UTF_8)) {
				loadFlow(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException e) {
				throw new IllegalStateException("cannot read flow template " + name, e);
			}
		}
	}

	private void loadFlow(JsonObject json) {
		JsonArray nodes = take(json, "f_nodes");
		JsonArray roles = take(json, "f_roles");
		Flow flow = gson.fromJson(json, Flow.class);
		register(flow);
		for (JsonElement role : roles) {
			flow.append(gson.fromJson(role, FlowRole.class));
		}
		Map<Route, String> destinations = new IdentityHashMap<Route, String>();
		for (JsonElement n : nodes) {
			JsonObject nodeJson = n.getAsJsonObject();
			JsonArray routes = take(nodeJson, "f_routes");
			JsonArray processors = take(nodeJson, "f_i_processors");
			Node node = gson.fromJson(nodeJson, Node.class);
			flow.append(node);
			for (JsonElement roleId : processors) {
				node.append(getObject(roleId.getAsString()));
			}
			for (JsonElement r : routes) {
				JsonObject routeJson = r.getAsJsonObject();
				JsonArray relations = take(routeJson, "f_relations");
				JsonElement dest = routeJson.remove("f_i_dest_node");
				Route route = gson.fromJson(routeJson, Route.class);
				node.append(route);
				for (JsonElement relation : relations) {
					route.append(gson.fromJson(relation, RouteRelation.class));
				}
				if (dest != null && !dest.isJsonNull()) {
					destinations.put(route, dest.getAsString());
				}
			}
		}
		for (Map.Entry<Route, String> e : destinations.entrySet()) {
			e.getKey().setF_i_dest_node((Node) getObject(e.getValue()));
		}
	}

	private static JsonArray take(JsonObject json, String field) {
		JsonElement value = json.remove(field);
		return value == null || value.isJsonNull() ? new JsonArray() : value.getAsJsonArray();
	}

	private static InputStream open(String name) throws IOException {
		InputStream in = DesignObjectFactory.class.getClassLoader().getResourceAsStream(name);
		return in != null ? in : new FileInputStream(name);
	}
}
