package standin;

import java.util.Arrays;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Stand-in for the Elasticsearch server that EnvisionSearch queries: not a rewrite, but a launcher
 * that starts the real Elasticsearch 6.8 engine inside this JVM, on 127.0.0.1 with the HTTP port
 * given, its data under target/.
 * 
 * Usage: java -cp CLASSPATH stubs/standin/ElasticsearchNode.java [HTTP_PORT]   (port 9200)
 */
public class ElasticsearchNode {

	public static Node start(int httpPort) throws Exception {
		Settings settings = Settings.builder()
				.put("path.home", "target/elasticsearch-" + httpPort)
				.put("http.port", httpPort)
				.put("network.host", "127.0.0.1")
				.put("transport.type", "netty4")
				.put("http.type", "netty4")
				.put("cluster.name", "envision-standin")
				.put("discovery.type", "single-node")
				.build();
		Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null),
				Arrays.asList(Netty4Plugin.class), true) {
			@Override
			protected void registerDerivedNodeNameWithLogger(String nodeName) {
			}
		};
		return node.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
		start(port);
		System.out.println("Elasticsearch listening on http://127.0.0.1:" + port);
		// the node's threads are daemons: keep this one alive
		Thread.currentThread().join();
	}

}
