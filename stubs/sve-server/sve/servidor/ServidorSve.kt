// Stand-in for the SVE server (rutas-escolares.example, rutas.example and servidor.example): a
// server that commands the phones and can't be had here. A small JDK HttpsServer on port 443 of
// this machine (the address that the build's hosts file gives servidor.example), used by the
// tests and the start only. Whoever starts it gives the valid driver token, SOS key and presses,
// alarm key and current version; it keeps what the app sends (points, marks, ended routes, SOS
// cases) and adds the queued fields to the next /pos reply.
package sve.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ServidorSve private constructor() {

    /** Un caso de SOS abierto por el botón de un bus. */
    class Caso(val bus: String, val origen: String) {
        val puntos = CopyOnWriteArrayList<JSONObject>()
        @Volatile var cerrado = false
    }

    // Lo que da quien lo arranca.
    @Volatile var token = ""; @Volatile var llaveSos = ""; @Volatile var toques = 4
    @Volatile var llaveAlarmas = ""; @Volatile var version = 1
    /** Buses conocidos, como "codigo/bus". */
    val buses: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    val suspendidos: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Servidor caído: todo pedido recibe 503. */
    @Volatile var caido = false
    /** Campos que se agregan a la próxima respuesta de /pos. */
    val extras = JSONObject()

    // Lo que la app manda.
    /** "METODO /ruta" de cada pedido, en orden. */
    val pedidos = CopyOnWriteArrayList<String>()
    val puntos = CopyOnWriteArrayList<JSONObject>()
    /** "accion:alumnoId" por cada respuesta a una pregunta. */
    val marcas = CopyOnWriteArrayList<String>()
    /** "terminar" o "salir" por cada fin de ruta. */
    val fines = CopyOnWriteArrayList<String>()
    val casos = CopyOnWriteArrayList<Caso>()

    /** El caso que se cierra desde el panel del encargado. */
    fun cerrar(bus: String) { casos.filter { it.bus == bus }.forEach { it.cerrado = true } }

    private fun caso(bus: String) = casos.lastOrNull { it.bus == bus }

    private fun atender(x: HttpExchange) {
        try {
            pedidos.add("${x.requestMethod} ${x.requestURI.path}")
            val partes = x.requestURI.path.trim('/').split('/')
            val llave = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
            val cuerpo = x.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" }
            val post = x.requestMethod == "POST"
            val (code, resp) = when {
                caido -> 503 to error("Servidor caído")
                partes == listOf("api", "app", "version") ->
                    200 to JSONObject().put("version", version).put("url", "https://rutas-escolares.example/app/sve.apk")
                partes == listOf("api", "alarmas") ->
                    if (llave != llaveAlarmas) 401 to error("Llave de alarmas inválida") else 200 to alarmas()
                partes.size == 5 && partes[1] == "piloto" && post -> piloto("${partes[2]}/${partes[3]}", partes[4], llave, JSONObject(cuerpo))
                partes.size == 4 && partes[1] == "sos" -> sos(partes[3], llave, if (post) JSONObject(cuerpo) else null)
                else -> 404 to error("No existe")
            }
            val bytes = resp.toString().toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(code, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            x.sendResponseHeaders(500, -1)
        } finally { x.close() }
    }

    private fun error(texto: String) = JSONObject().put("error", texto)

    private fun piloto(bus: String, accion: String, llave: String, cuerpo: JSONObject): Pair<Int, JSONObject> {
        if (bus !in buses) return 404 to error("Bus desconocido")
        if (bus in suspendidos) return 423 to error("Servicio suspendido")
        if (llave != token) return 401 to error("Sesión vencida")
        return when (accion) {
            "pos" -> {
                val pos = cuerpo.optJSONArray("pos") ?: JSONArray()
                for (i in 0 until pos.length()) puntos.add(pos.getJSONObject(i))
                val r = JSONObject().put("procesados", pos.length())
                synchronized(extras) {
                    for (k in extras.keys().asSequence().toList()) { r.put(k, extras.get(k)); extras.remove(k) }
                }
                200 to r
            }
            "marcar", "quitar", "espera-vista" -> { marcas.add("$accion:${cuerpo.optString("alumnoId")}"); 200 to JSONObject() }
            "terminar", "salir" -> { fines.add(accion); 200 to JSONObject() }
            else -> 404 to error("No existe")
        }
    }

    private fun sos(bus: String, llave: String, cuerpo: JSONObject?): Pair<Int, JSONObject> {
        if (llave != llaveSos) return 401 to error("Llave inválida")
        val r = JSONObject().put("toques", toques)
        if (cuerpo == null) return 200 to r
        if (cuerpo.optBoolean("abrir")) casos.add(Caso(bus, cuerpo.optString("origen")))
        val c = caso(bus)
        val pos = cuerpo.optJSONArray("pos") ?: JSONArray()
        for (i in 0 until pos.length()) c?.puntos?.add(pos.getJSONObject(i))
        return 200 to r.put("cerrada", c == null || c.cerrado)
    }

    /** Una alarma por cada caso de SOS abierto. */
    private fun alarmas() = JSONObject().put("alarmas", JSONArray().apply {
        casos.forEachIndexed { i, c ->
            if (!c.cerrado) put(JSONObject().put("id", "sos-$i").put("titulo", "EMERGENCIA · Bus ${c.bus}")
                .put("texto", "Botón de pánico del bus ${c.bus} (${c.origen})"))
        }
    })

    companion object {
        private var actual: ServidorSve? = null

        /**
         * Levanta el servidor la primera vez (el certificado es el llavero que el build da como
         * trust store) y lo deja limpio con esta configuración.
         */
        @Synchronized
        fun iniciar(token: String, llaveSos: String, toques: Int, llaveAlarmas: String, version: Int,
                    vararg buses: String): ServidorSve {
            val s = actual ?: ServidorSve().also { nuevo ->
                val clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
                val ks = KeyStore.getInstance("JKS")
                FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, clave) }
                val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, clave) }
                val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
                HttpsServer.create(InetSocketAddress(InetAddress.getByName("servidor.example"), 443), 0).apply {
                    httpsConfigurator = HttpsConfigurator(ssl)
                    executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
                    createContext("/") { nuevo.atender(it) }
                    start()
                }
                actual = nuevo
            }
            s.token = token; s.llaveSos = llaveSos; s.toques = toques; s.llaveAlarmas = llaveAlarmas; s.version = version; s.caido = false
            s.buses.clear(); s.buses.addAll(buses); s.suspendidos.clear()
            synchronized(s.extras) { for (k in s.extras.keys().asSequence().toList()) s.extras.remove(k) }
            s.pedidos.clear(); s.puntos.clear(); s.marcas.clear(); s.fines.clear(); s.casos.clear()
            return s
        }
    }
}
