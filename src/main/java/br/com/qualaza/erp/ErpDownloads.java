package br.com.qualaza.erp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ErpDownloads implements WebViewCompat.WebMessageListener {

    static final String OBJETO_JS = "ErpDownloads";
    static final String ORIGEM = "https://sistema.empresa.example";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the same value as MAX in INJECTED_SCRIPT. Both must
     * change together.
     */
    static final long MAX_BYTES = 50L * 1024 * 1024;
    // Indica se o listener foi registrado com sucesso. Volatile porque e lido
    // e escrito por threads diferentes.
    static volatile boolean ativo = false;

    // Backpressure: limite de simultaneos E teto de memoria em voo evita OOM do app.
    static final int MAX_SIMULTANEOS = 2;
    /**
     * At 60 MiB, one file at the 50 MiB limit leaves room for at most 10 MiB more in flight.
     */
    static final long MAX_SOMADO_BYTES = 60L * 1024 * 1024;

    // Folga de disco exigida alem do tamanho decodificado.
    private static final long MARGEM_ESPACO = 8L * 1024 * 1024;

    private final Activity activity;
    private final WebView webView;
    // Tamanho maximo de base64 aceito (~4/3 de 50 MiB); o postMessage ainda tem
    // uma folga para os metadados JSON.
    private static final long MAX_BASE64_CHARS = 69905082L;
    private final ExecutorService io = Executors.newFixedThreadPool(MAX_SIMULTANEOS);

    // Contadores guardados sob `this` (synchronized) para o limite ser atomico:
    // a reserva e a liberacao acontecem em threads diferentes.
    private int emAndamento = 0;
    private long bytesEmProcessamento = 0L;
    // Apos encerrar(), nenhum postMessage e processado nem enfileirado.
    private volatile boolean encerrado = false;

    public ErpDownloads(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public boolean registrar() {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                ativo = false;
                return false;
            }
            WebViewCompat.addWebMessageListener(webView, OBJETO_JS, Collections.singleton(ORIGEM), this);
            ativo = true;
            return true;
        } catch (Exception e) {
            ativo = false;
            return false;
        }
    }

    // Interrompe a fila para nao gravar em Activity morta.
    public void encerrar() {
        encerrado = true;
        ativo = false;
        // shutdownNow interrupts running saves and drops queued ones; encerrado also makes pending
        // UI callbacks return through vivo().
        io.shutdownNow();
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                              boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Dupla validacao: registro restrito pela API + allowlist defensiva aqui.
        if (encerrado || !isMainFrame || !ErpWebViewClient.isAllowedErpUrl(sourceOrigin)) return;
        // Only string messages are handled; array-buffer messages are dropped.
        if (message.getType() != WebMessageCompat.TYPE_STRING) return;
        String payload = message.getData();
        if (payload == null) return;

        // Caminho de sucesso sem JSON.parse do payload grande.
        // O helper serializa { nome, mime, base64 } nessa ordem; recuperamos os
        // campos antes do base64 como metadados e validamos o tamanho olhando a
        // string sem transforma-la.
        int iBase64 = payload.lastIndexOf("\"base64\":\"");
        if (iBase64 >= 0) {
            // Rejeicao barata ANTES do trabalho pesado: substring do base64 e
            // decode sao O(n). So uma leitura de length (sem copia) aqui.
            if (payload.length() > MAX_BASE64_CHARS + 4096L) {
                toast("Arquivo maior que 50 MB.");
                return;
            }
            // The estimate counts the whole payload, metadata included, so it runs slightly high:
            // 4000 chars reserve 3000 bytes. The same value must be handed to liberar, or the
            // counters drift.
            long bytesEstimados = payload.length() * 3L / 4L;
            if (bytesEstimados > MAX_BYTES) {
                toast("Arquivo maior que 50 MB.");
                return;
            }
            // Recusa se ja ha downloads demais ou memoria demais em processamento.
            if (!reservar(bytesEstimados)) {
                toast("Há arquivos sendo salvos. Aguarde terminar e tente de novo.");
                return;
            }
            // Decodificacao + gravacao saem desta thread. Se o executor recusar a
            // tarefa (encerramento no meio), libera a reserva de imediato.
            try {
                io.execute(() -> {
                    try {
                        // Reconstroi o JSON de metadados sem o base64 para parsear
                        // leve; o base64 real vai por fora, fatiado da string.
                        String semBase64 = payload.substring(0, iBase64) + "\"_\":0}";
                        // The helper puts base64 last, so the payload ends with the closing quote
                        // and brace, and cutting two chars drops them. For
                        // {"nome":"a.pdf","mime":"application/pdf","base64":"JVBE"} this leaves
                        // JVBE. Math.max keeps the end from falling before the start when the
                        // payload is cut short.
                        int fimBase64 = Math.max(iBase64 + 10, payload.length() - 2);
                        String base64 = payload.substring(iBase64 + 10, fimBase64);
                        String nome = "";
                        String mime = "";
                        try {
                            JSONObject json = new JSONObject(semBase64);
                            nome = json.optString("nome", "");
                            mime = json.optString("mime", "");
                        } catch (Exception e) {
                            toast("Não foi possível salvar o arquivo.");
                            return;
                        }
                        gravar(nome, mime, base64);
                    } finally {
                        liberar(bytesEstimados);
                    }
                });
            } catch (Exception e) {
                // execute throws once encerrar() has shut the pool down. Without this release the
                // reserved slot and bytes would never be returned.
                liberar(bytesEstimados);
            }
            return;
        }

        // Caminho de erro do helper (ou qualquer payload); limita o parse a 2000.
        if (payload.length() > 2000) return;
        try {
            JSONObject json = new JSONObject(payload);
            String erro = json.optString("erro", "");
            if (!erro.isEmpty()) toast(limparMsg(erro));
        } catch (Exception ignored) {
        }
    }

    // Reserva atomica: recusa se ja ha MAX_SIMULTANEOS em voo ou se a soma dos
    // tamanhos estimados ultrapassaria MAX_SOMADO_BYTES. Evita varios arquivos de
    // 50 MB acumulados antes da primeira gravacao terminar.
    private synchronized boolean reservar(long bytesEstimados) {
        if (emAndamento >= MAX_SIMULTANEOS) return false;
        // With a 60 MiB ceiling, two files of 40 MiB cannot overlap: 40 + 40 = 80 > 60, so the
        // second is refused until the first is released.
        if (bytesEmProcessamento + bytesEstimados > MAX_SOMADO_BYTES) return false;
        emAndamento++;
        bytesEmProcessamento += bytesEstimados;
        return true;
    }

    private synchronized void liberar(long bytesEstimados) {
        // Clamped at zero so that an extra release never drives the counters negative and lets
        // more work in than the limits allow.
        emAndamento = Math.max(0, emAndamento - 1);
        bytesEmProcessamento = Math.max(0, bytesEmProcessamento - bytesEstimados);
    }

    private static String limparMsg(String msg) {
        // Control characters become spaces and the text is capped at 120 chars, so a page-supplied
        // message cannot break the Toast layout.
        String limpa = msg.replaceAll("[\\p{Cntrl}]", " ").trim();
        return limpa.length() > 120 ? limpa.substring(0, 120) : limpa;
    }

    private static final class Tipo {
        final String nome;
        final String ext;
        final String mime;

        Tipo(String nome, String ext, String mime) {
            this.nome = nome;
            this.ext = ext;
            this.mime = mime;
        }
    }

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String[]> TIPOS = new HashMap<>();
    private static final Pattern BLOCKED_EXT = Pattern.compile(
        "(?i)\\.(apk|apks|xapk|aab|exe|bat|cmd|msi|dex|jar|sh|js|vbs|ps1|scr|com|html?|svg)$");
    /**
     * Lowercase only; callers lowercase before matching.
     */
    private static final Pattern MIME_OK = Pattern.compile("^[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*$");
    private static final String M_OCTET = "application/octet-stream";
    private static final String M_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String M_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    // Extensoes permitidas e os mimes aceitos para cada uma; o primeiro mime e
    // o canonico. O mime recebido so decide a extensao quando o nome nao tem uma.
    static {
        TIPOS.put("pdf", new String[]{"application/pdf"});
        TIPOS.put("xlsx", new String[]{M_XLSX});
        TIPOS.put("xls", new String[]{"application/vnd.ms-excel"});
        TIPOS.put("docx", new String[]{M_DOCX});
        TIPOS.put("txt", new String[]{"text/plain"});
        // csv pode vir como text/csv, application/csv ou application/vnd.ms-excel.
        TIPOS.put("csv", new String[]{"text/csv", "application/csv", "application/vnd.ms-excel"});
        TIPOS.put("png", new String[]{"image/png"});
        TIPOS.put("jpg", new String[]{"image/jpeg"});
        TIPOS.put("jpeg", new String[]{"image/jpeg"});
        TIPOS.put("zip", new String[]{"application/zip", "application/x-zip-compressed"});
    }

    static Tipo validarTipo(String nomeCru, String mimeCru) {
        String mime = sanitizarMime(mimeCru);
        String nome = sanitizarNome(nomeCru, mime);
        if (nome == null) return null;

        int ponto = nome.lastIndexOf('.');
        // sanitizarNome already strips leading dots, so a dot found here always has some name
        // before it.
        String ext = ponto >= 0 ? nome.substring(ponto + 1).toLowerCase(Locale.ROOT) : "";

        // Sem extensao no nome: so aceita se o mime recebido bate com um tipo
        // permitido (reconstroi a extensao em vez de salvar arquivo extensionless).
        if (ext.isEmpty()) {
            for (Map.Entry<String, String[]> entry : TIPOS.entrySet()) {
                // Skipping "jpeg" makes image/jpeg always rebuild as ".jpg". HashMap iteration
                // order is unspecified, and both keys share that canonical mime. Only first mimes
                // are compared, so application/vnd.ms-excel maps to xls, never csv.
                if (entry.getValue()[0].equals(mime) && !entry.getKey().equals("jpeg")) {
                    ext = entry.getKey();
                    nome = nome + "." + ext;
                    break;
                }
            }
        }

        String[] permitidos = TIPOS.get(ext);
        // The result is null for any extension outside TIPOS, including an empty one whose mime
        // matched no canonical type.
        if (permitidos == null) return null;

        // Com extensao valida, o mime so precisa ser generico (octet-stream =
        // browser nao declarou) ou bater com um dos mimes permitidos para aquela
        // extensao. Rejeita mime claramente errado/hostil (ex.: text/html num .pdf).
        if (!M_OCTET.equals(mime)) {
            boolean bate = false;
            for (String s : permitidos) if (s.equals(mime)) { bate = true; break; }
            if (!bate) return null;
        }
        // Salva com o mime canonico da extensao, nao o mime recebido.
        return new Tipo(nome, ext, permitidos[0]);
    }

    // Barreira de ASSINATURA antes de gravar: rejeita payload que nao corresponde
    // a extensao (ex.: HTML disfarcado em .pdf). Heuristica propositalmente leve.
    static boolean conteudoCoerente(String ext, byte[] b) {
        // Every type needs at least 4 bytes, so a text file of 1 to 3 bytes is refused too. Only
        // the leading bytes are compared; nothing after them is inspected.
        if (b.length < 4) return false;
        switch (ext) {
            case "pdf":
                return b[0] == 0x25 && b[1] == 0x50 && b[2] == 0x44 && b[3] == 0x46;
            case "png":
                return (b[0] & 0xFF) == 0x89 && b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47;
            case "jpg": case "jpeg":
                return (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
            // xlsx and docx are zip containers, so they share the zip prefix and cannot be told
            // apart from a plain zip here.
            case "xlsx": case "docx": case "zip":
                return b[0] == 0x50 && b[1] == 0x4B;
            case "xls":
                return (b[0] & 0xFF) == 0xD0 && (b[1] & 0xFF) == 0xCF
                    && (b[2] & 0xFF) == 0x11 && (b[3] & 0xFF) == 0xE0;
            case "txt": case "csv":
                // Texto: rejeita NUL no primeiro 1 KB (binario disfarcado de texto).
                int n = Math.min(b.length, 1024);
                for (int i = 0; i < n; i++) if (b[i] == 0) return false;
                // Pula BOM UTF-8 e espaco/tab/newline iniciais ANTES de procurar
                // '<': `\n   <html` evadiria um check cru do byte 0.
                int i = 0;
                if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) i = 3;
                // Example: BOM, "\n  <html" skips to index 6 and is refused at '<'; "a<b" passes
                // because the first non-blank byte is 'a'.
                while (i < n) {
                    byte c = b[i];
                    if (c != 0x20 && c != 0x09 && c != 0x0D && c != 0x0A) break;
                    i++;
                }
                // <html / <script / <svg / <xml disfarcado em texto e rejeitado
                if (i < n && b[i] == '<') return false;
                return true;
            default:
                return false;
        }
    }

    private void gravar(String nomeCru, String mimeCru, String base64) {
        try {
            // Estouro de memoria sobe como Error (nao Exception); pega tambem para
            // o toast saber explicar o problema em vez de fechar em silencio.
            try {
                Tipo tipo = validarTipo(nomeCru, mimeCru);
                if (tipo == null) { toast("Tipo de arquivo não permitido."); return; }

                // Tamanho estimado do decodificado; barra arquivo grande demais ANTES
                // de decodificar.
                long estimado = base64.length() * 3L / 4L;
                if (estimado <= 0 || estimado > MAX_BYTES) {
                    toast("Arquivo vazio ou maior que 50 MB.");
                    return;
                }
                if (!temEspaco(estimado)) {
                    toast("Sem espaço livre no aparelho para salvar o arquivo.");
                    return;
                }

                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // The decoded length is checked again because the base64 decoder skips characters
                // it cannot use, so the estimate only bounds the result from above.
                if (bytes.length == 0 || bytes.length > MAX_BYTES) {
                    toast("Arquivo vazio ou maior que 50 MB.");
                    return;
                }

                // Barreira de ASSINATURA logo apos o decode, ANTES de qualquer
                // escrita, para nao deixar arquivo parcial pra rejeitar.
                if (!conteudoCoerente(tipo.ext, bytes)) {
                    toast("Tipo de arquivo não permitido.");
                    return;
                }

                String nome = tipo.nome;
                String mime = tipo.mime;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = activity.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, nome);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    // IS_PENDING 1 keeps the entry hidden from other apps until the write finishes
                    // and the update after it clears it.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);

                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) { toast("Não foi possível salvar o arquivo."); return; }
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        if (out == null) throw new IOException("sem stream");
                        out.write(bytes);
                    } catch (Exception e) {
                        // On a failed write the row is deleted, so no pending, partial entry is
                        // left in Downloads.
                        try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
                        toast("Não foi possível salvar o arquivo.");
                        return;
                    }
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Downloads.IS_PENDING, 0);
                    resolver.update(uri, done, null, null);
                    avisarSalvo(uri, mime, nome);
                    return;
                }

                // Android 9 ou inferior: grava direto na pasta publica de Downloads,
                // o que exige WRITE_EXTERNAL_STORAGE.
                if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.runOnUiThread(() -> {
                        if (!vivo()) return; // Activity encerrada: nao pede permissao
                        activity.requestPermissions(
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
                        toast("Permita o acesso ao armazenamento e toque em baixar de novo.");
                    });
                    // Nothing is written in this case; the user must start the download again
                    // after granting the permission.
                    return;
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                // createNewFile atomico reserva o nome; evita sobrescrever arquivo existente.
                File arq = reservarArquivo(dir, nome);
                try (FileOutputStream fos = new FileOutputStream(arq)) {
                    fos.write(bytes);
                } catch (Exception e) {
                    try { arq.delete(); } catch (Exception ignored) {}
                    toast("Não foi possível salvar o arquivo.");
                    return;
                }
                MediaScannerConnection.scanFile(activity, new String[]{arq.getAbsolutePath()},
                        new String[]{mime}, (path, uri) -> avisarSalvo(uri, mime, arq.getName()));
            } catch (OutOfMemoryError e) {
                toast("Arquivo grande demais para este aparelho.");
            }
        } catch (Exception e) {
            toast("Não foi possível salvar o arquivo.");
        }
    }

    // Exige folga de disco: arquivo decodificado + margem. Se a consulta falhar
    // por excecao, devolve true (nao barra por falso positivo).
    private static boolean temEspaco(long estimado) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // If Downloads does not exist yet, free space is measured on the external storage root
            // instead.
            File base = dir.exists() ? dir : Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(base.getAbsolutePath());
            long livre = fs.getAvailableBytes();
            // Example: a 10 MiB file needs 18 MiB free, because of the 8 MiB margin.
            return livre >= estimado + MARGEM_ESPACO;
        } catch (Exception e) {
            return true;
        }
    }

    private void avisarSalvo(Uri uri, String mime, String nomeExibido) {
        activity.runOnUiThread(() -> {
            if (!vivo()) return; // Activity encerrada: nao mostra dialogo
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("Arquivo salvo em Downloads")
                    .setMessage(nomeExibido)
                    .setPositiveButton("OK", null);
            if (uri != null) {
                builder.setNeutralButton("Abrir", (d, w) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mime);
                        // Nova task + leitura temporaria do content URI pelo visualizador.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        toast("Nenhum aplicativo para abrir este arquivo. Ele está em Downloads.");
                    }
                });
            }
            builder.show();
        });
    }

    // Activity ainda viva para tocar UI/requestPermissions; cobre callbacks que
    // disparam depois de encerrar() ou da Activity morrer.
    private boolean vivo() {
        // Checked on the UI thread just before any UI call, because a background save can finish
        // after the Activity is gone.
        return !encerrado && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static File reservarArquivo(File dir, String nome) throws IOException {
        int ponto = nome.lastIndexOf('.');
        String base = ponto > 0 ? nome.substring(0, ponto) : nome;
        String ext = ponto > 0 ? nome.substring(ponto) : "";
        // Example: "nota.pdf" is tried, then "nota (1).pdf" up to "nota (999).pdf", then a
        // millisecond-stamped name. Because ponto > 0 is required, a name that starts with a dot
        // counts as having no extension.
        for (int i = 0; i < 1000; i++) {
            File candidato = new File(dir, i == 0 ? nome : base + " (" + i + ")" + ext);
            if (candidato.createNewFile()) return candidato;
        }
        File unico = new File(dir, base + "-" + System.currentTimeMillis() + ext);
        if (unico.createNewFile()) return unico;
        throw new IOException("nome indisponivel");
    }

    static String sanitizarMime(String mime) {
        if (mime == null) return M_OCTET;
        String s = mime.trim().toLowerCase(Locale.ROOT);
        int pontoEVirgula = s.indexOf(';');
        // Parameters are dropped: " Text/Plain; charset=utf-8" becomes "text/plain". MIME_OK
        // accepts lowercase only, hence the lowercasing first.
        if (pontoEVirgula >= 0) s = s.substring(0, pontoEVirgula).trim();
        if (MIME_OK.matcher(s).matches()) return s;
        return M_OCTET;
    }

    static String sanitizarNome(String nome, String mimeSanitizado) {
        if (nome == null) nome = "";
        // Both separators count, so names built on either kind of path lose their directories.
        int barra = Math.max(nome.lastIndexOf('/'), nome.lastIndexOf('\\'));
        // Remove diretorio recebido antes de filtrar o resto (path traversal fica inofensivo).
        String s = barra >= 0 ? nome.substring(barra + 1) : nome;
        // Substitui caracteres perigosos por "_".
        s = s.replaceAll("[\\p{Cntrl}<>:\"|?*\\\\/]", "_");
        s = s.trim();
        while (s.startsWith(".")) s = s.substring(1); // nao salva arquivo oculto

        // Names longer than 100 chars keep an extension of up to 10 chars, dot included. A
        // 150-char name ending in ".xlsx" becomes its first 95 chars plus ".xlsx".
        if (s.length() > 100) {
            int ponto = s.lastIndexOf('.');
            String ext = ponto > 0 && (s.length() - ponto) <= 10 ? s.substring(ponto) : "";
            s = s.substring(0, 100 - ext.length()) + ext;
        }
        if (s.isEmpty()) s = "arquivo";

        // Deduz a extensao pelo mime quando o nome nao traz.
        if (s.indexOf('.') < 0) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeSanitizado);
            if (ext != null) s = s + "." + ext;
        }
        // Bloqueia extensoes executaveis/HTML na ORIGEM (nem salva) — defesa extra
        // alem da allowlist de TIPOS aplicada adiante.
        if (BLOCKED_EXT.matcher(s).find()) return null;
        return s;
    }

    private void toast(String mensagem) {
        activity.runOnUiThread(() -> {
            if (!vivo()) return; // Activity morta: nao mostra Toast
            Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();
        });
    }

    // Script injetado na pagina: intercepta downloads de blob:/data: (links com
    // atributo download e window.open) e envia o conteudo em base64 via postMessage.
    static final String INJECTED_SCRIPT = "(function(){var P=window.ErpDownloads;if(window.__erpDlInstalled||!P||!P.postMessage){return;}window.__erpDlInstalled=true;var MAX=52428800;var OKMIME=/^(application\\/pdf|application\\/vnd\\.openxmlformats-officedocument\\.(spreadsheet|wordprocessing)ml\\.(sheet|document)|application\\/vnd\\.ms-excel|text\\/csv|application\\/csv|text\\/plain|image\\/png|image\\/jpeg|application\\/zip|application\\/x-zip-compressed|application\\/octet-stream)$/i;var rawFetch=window.CapacitorWebFetch||window.fetch.bind(window);function isLocal(h){return typeof h==='string'&&/^(blob:|data:)/i.test(h);}function nomeDe(a){var n=(a&&a.getAttribute&&a.getAttribute('download'))||'';return n||'arquivo';}function erro(m){try{P.postMessage(JSON.stringify({erro:m}));}catch(e){}}function enviar(href,nome){try{rawFetch(href).then(function(r){return r.blob();}).then(function(b){if(b.size>MAX){erro('Arquivo maior que 50 MB.');return;}var fr=new FileReader();fr.onloadend=function(){var s=String(fr.result||'');var i=s.indexOf(',');if(i<0){erro('Nao foi possivel ler o arquivo.');return;}P.postMessage(JSON.stringify({nome:nome,mime:b.type||'application/octet-stream',base64:s.substring(i+1)}));};fr.onerror=function(){erro('Nao foi possivel ler o arquivo.');};fr.readAsDataURL(b);}).catch(function(){erro('Nao foi possivel ler o arquivo.');});}catch(e){erro('Nao foi possivel ler o arquivo.');}}function ehDownload(a){return a&&a.tagName==='A'&&a.hasAttribute('download')&&isLocal(a.href);}document.addEventListener('click',function(ev){if(ev.defaultPrevented){return;}var a=ev.target&&ev.target.closest?ev.target.closest('a'):null;if(ehDownload(a)){ev.preventDefault();enviar(a.href,nomeDe(a));}},false);function armar(a){if(a.__erpArm){return;}a.__erpArm=true;a.addEventListener('click',function(ev){a.__erpArm=false;if(ev.defaultPrevented){return;}ev.preventDefault();enviar(a.href,nomeDe(a));},{once:true});}var origClick=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(!this.isConnected&&ehDownload(this)){armar(this);}return origClick.apply(this,arguments);};var origDispatch=EventTarget.prototype.dispatchEvent;EventTarget.prototype.dispatchEvent=function(ev){if(this instanceof HTMLAnchorElement&&ev&&ev.type==='click'&&!this.isConnected&&ehDownload(this)){armar(this);}return origDispatch.apply(this,arguments);};function mimeDe(u){try{if(/^data:/i.test(u)){var m=/^data:([^;,]*)/i.exec(u);return (m&&m[1]||'text/plain').toLowerCase();}var x=new XMLHttpRequest();x.open('GET',u,false);x.overrideMimeType('text/plain; charset=x-user-defined');x.send();if(x.status!==200&&x.status!==0){return '';}return String(x.getResponseHeader('Content-Type')||'').split(';')[0].trim().toLowerCase();}catch(e){return '';}}function stub(u){var w={closed:false,opener:window,location:{href:u},focus:function(){},blur:function(){},close:function(){w.closed=true;},print:function(){},postMessage:function(){},addEventListener:function(){},removeEventListener:function(){},document:null};return w;}var origOpen=window.open;window.open=function(u){var s=String(u||'');if(isLocal(s)){var m=mimeDe(s);if(m&&m!=='text/html'&&OKMIME.test(m)){enviar(s,'arquivo');return stub(s);}}return origOpen.apply(window,arguments);};})();";
}
