/*
 * Robolectric tests that drive MainActivity the way the page does: each save is a JSON message
 * sent through the object registrar() placed in the WebView, which is reached by reflection. Saves
 * run on another thread and report back on the main thread. The helpers therefore poll with
 * esperar, idling the main looper, until a dialog or toast appears. The tests cover script
 * injection only on the ERP origin, MediaStore saves on Android 10 and later, direct file writes
 * with a permission request and name de-duplication on Android 9, refusal messages, the cap on
 * saves in progress, origin and frame filtering, and silence after destroy.
 */
package br.com.qualaza.erp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.webkit.WebMessageCompat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Os trabalhos do app, do jeito que a pagina os usa: pelo objeto que registrar() pos na WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts with the PDF signature that conteudoCoerente requires, so this content passes the
     * content check for .pdf.
     */
    private static final String PDF = "%PDF-1.4 nota";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Records every insert and update on the activity's ContentResolver and supplies the output
     * streams registered per row URI.
     */
    private ShadowContentResolver resolver;

    @Before
    public void iniciar() {
        // setup() runs onCreate through onResume, so registrar() has already run and ORIGEM is
        // already loaded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainActivity passes the WebView straight to setContentView, so it is the only child of
        // the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        resolver = shadowOf(activity.getContentResolver());
    }

    @Test
    public void inicioInjetaOScriptSoNoErp() {
        assertEquals(ErpDownloads.ORIGEM, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(ErpDownloads.ativo);
        assertNotNull(shadowOf(webView).getJavascriptInterface(ErpDownloads.OBJETO_JS));

        // The callback is called by hand: a foreign host must leave nothing evaluated, while an
        // ERP path must get exactly INJECTED_SCRIPT.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "https://outro.example/");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        client.onPageFinished(webView, ErpDownloads.ORIGEM + "/vendas");
        assertEquals(ErpDownloads.INJECTED_SCRIPT, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void semListenerNaoInjeta() {
        // A null WebView makes registrar() return false and clear the shared ativo flag, so even
        // the ERP origin then gets no script.
        assertFalse(new ErpDownloads(activity, null).registrar());
        assertFalse(ErpDownloads.ativo);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ErpDownloads.ORIGEM);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void salvaNoAndroid10EAbre() throws Exception {
        // Without registered free space the app refuses to save (see recusasNaoGravamNada), so
        // tests that expect a file start here.
        darEspaco();
        // The first insert under the Downloads URI is expected to get row 1, so the app's bytes
        // land in gravado.
        Uri linha = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream gravado = new ByteArrayOutputStream();
        resolver.registerOutputStream(linha, gravado);

        AlertDialog dialogo = salvar("nota.pdf", "application/pdf", PDF);
        assertEquals(PDF, gravado.toString(StandardCharsets.UTF_8.name()));
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals("nota.pdf", insert.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", insert.getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS,
                insert.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // IS_PENDING is 1 on insert and 0 in the later update, which keeps the row hidden from
        // other apps until its bytes are written.
        assertEquals(1, (int) insert.getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(linha, update.getUri());
        assertEquals(0, (int) update.getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("Arquivo salvo em Downloads", shadowOf(dialogo).getTitle().toString());
        assertEquals("nota.pdf", shadowOf(dialogo).getMessage().toString());

        // The neutral button opens the saved row with ACTION_VIEW and the saved mime type.
        clicarAbrir(dialogo);
        Intent abrir = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        assertEquals(linha, abrir.getData());
        assertEquals("application/pdf", abrir.getType());

        // Sem aplicativo que abra o arquivo: so um aviso.
        shadowOf(activity.getApplication()).checkActivities(true);
        clicarAbrir(dialogo);
        assertEquals("Nenhum aplicativo para abrir este arquivo. Ele está em Downloads.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ScannerQueResponde.class)
    public void salvaNoAndroid9() throws Exception {
        // Sets SDK_INT to 9, where the app writes into the public Downloads folder itself. The
        // finally block sets it back to VANILLA_ICE_CREAM so the static change does not reach
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            darEspaco();
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // Without WRITE_EXTERNAL_STORAGE the app requests it and drops this save, so no file
            // is created.
            assertEquals("Permita o acesso ao armazenamento e toque em baixar de novo.",
                    toastApos(() -> postar("nota.pdf", "application/pdf", PDF)));
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            assertFalse(new File(downloads, "nota.pdf").exists());

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The first save takes nota.pdf. The second finds that name taken and gets nota
            // (1).pdf, which the dialog shows and which is passed to the media scanner.
            salvar("nota.pdf", "application/pdf", PDF);
            AlertDialog segundo = salvar("nota.pdf", "application/pdf", PDF);
            File primeiro = new File(downloads, "nota.pdf");
            File outro = new File(downloads, "nota (1).pdf");
            assertEquals(PDF, new String(Files.readAllBytes(outro.toPath()), StandardCharsets.UTF_8));
            assertTrue(primeiro.exists());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(outro.getAbsolutePath()));
            assertEquals("nota (1).pdf", shadowOf(segundo).getMessage().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void erroDaPaginaViraAvisoLimpo() {
        // The erro text becomes a toast with the escaped newline and tab each turned into a space,
        // hence the two spaces. Text over 120 characters is cut to 120.
        assertEquals("Falha  no servidor", toastApos(() -> postarJson("{\"erro\":\"Falha\\n\\tno servidor\"}")));
        // 130 NUL characters replaced by x give a 130-character string, 10 over the limit.
        String longo = new String(new char[130]).replace('\0', 'x');
        assertEquals(120, toastApos(() -> postarJson("{\"erro\":\"" + longo + "\"}")).length());
    }

    @Test
    public void recusasNaoGravamNada() {
        // Each refusal has its own toast: text/html fails the type rule, empty content fails the
        // size rule, and a valid PDF fails for free space because darEspaco was not called.
        assertEquals("Tipo de arquivo não permitido.",
                toastApos(() -> postar("nota.pdf", "text/html", "<html></html>")));
        assertEquals("Arquivo vazio ou maior que 50 MB.", toastApos(() -> postar("nota.pdf", "application/pdf", "")));
        // O host nao informa espaco livre algum.
        assertEquals("Sem espaço livre no aparelho para salvar o arquivo.",
                toastApos(() -> postar("nota.pdf", "application/pdf", PDF)));
        // No refusal gets as far as a MediaStore insert.
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void limitaSalvamentosEmVoo() throws Exception {
        darEspaco();
        CountDownLatch solta = new CountDownLatch(1);
        // Blocks on the first byte written until solta opens, which keeps the save in progress.
        OutputStream preso = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                try {
                    solta.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        // Rows 1 and 2 get the blocking stream. c.pdf is refused before any insert, so row 3 goes
        // to d.pdf after the release.
        for (int i = 1; i <= 3; i++) {
            resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + i),
                    i < 3 ? preso : new ByteArrayOutputStream());
        }
        postar("a.pdf", "application/pdf", PDF);
        postar("b.pdf", "application/pdf", PDF);
        // a and b were both accepted (there are three inserts at the end: a, b and d), so the
        // limit is two saves at a time.
        assertEquals("Há arquivos sendo salvos. Aguarde terminar e tente de novo.",
                toastApos(() -> postar("c.pdf", "application/pdf", PDF)));

        solta.countDown();
        // Each finished save makes one update clearing IS_PENDING, so two updates mean both
        // blocked saves have ended.
        esperar(() -> resolver.getUpdateStatements().size() == 2);
        // Terminados os dois, a vaga volta.
        salvar("d.pdf", "application/pdf", PDF);
        assertEquals(3, resolver.getInsertStatements().size());
    }

    @Test
    public void ignoraOutrasOrigensEFrames() {
        // Calling onPostMessage directly skips the bridge and tests the listener's own filter: a
        // foreign origin or a non-main frame shows nothing, and only the ERP main frame shows the
        // error.
        ErpDownloads erp = new ErpDownloads(activity, webView);
        WebMessageCompat erro = new WebMessageCompat("{\"erro\":\"falhou\"}");
        erp.onPostMessage(webView, erro, Uri.parse("https://outro.example"), true, null);
        erp.onPostMessage(webView, erro, Uri.parse(ErpDownloads.ORIGEM), false, null);
        // Runs anything the listener posted, so the null check really means no toast was queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        erp.onPostMessage(webView, erro, Uri.parse(ErpDownloads.ORIGEM), true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("falhou", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void depoisDeEncerrarIgnora() {
        darEspaco();
        // destroy runs onDestroy and therefore encerrar. A save posted afterwards neither inserts
        // a row nor shows a toast.
        controller.pause().stop().destroy();
        assertFalse(ErpDownloads.ativo);
        postar("nota.pdf", "application/pdf", PDF);
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    /** O scanner do aparelho avisa ao fim da varredura; o do Robolectric so anota o caminho. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerQueResponde extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Keeps the parent's path recording, which getSavedPaths reads, and then reports
            // completion at once for each path with its file URI.
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            for (String path : paths) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }

    private static void darEspaco() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Registered for both the Downloads folder and the external storage root, so a free-space
        // query on either path finds 100_000 available blocks.
        ShadowStatFs.registerStats(downloads, 100_000, 100_000, 100_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
    }

    /** Como o helper da pagina: {nome, mime, base64}, nessa ordem. */
    private void postar(String nome, String mime, String conteudo) {
        // The content is encoded as UTF-8 and then standard Base64. The JSON is built by
        // concatenation, so nome and mime must not contain quotes or backslashes.
        String base64 = Base64.getEncoder().encodeToString(conteudo.getBytes(StandardCharsets.UTF_8));
        postarJson("{\"nome\":\"" + nome + "\",\"mime\":\"" + mime + "\",\"base64\":\"" + base64 + "\"}");
    }

    private void postarJson(String json) {
        try {
            // The registered object's class is not public, so postMessage is looked up by
            // reflection and made accessible before invoke.
            Object ponte = shadowOf(webView).getJavascriptInterface(ErpDownloads.OBJETO_JS);
            Method postMessage = ponte.getClass().getMethod("postMessage", String.class);
            postMessage.setAccessible(true);
            postMessage.invoke(ponte, json);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The bridge hands each message to the main thread, so idling here delivers it before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog salvar(String nome, String mime, String conteudo) {
        // The new dialog is told apart by identity from the one before the post, so a dialog left
        // from an earlier save does not count.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        postar(nome, mime, conteudo);
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String toastApos(Runnable acao) {
        // Counting the toasts shown means an older toast cannot satisfy the wait.
        int antes = ShadowToast.shownToastCount();
        acao.run();
        esperar(() -> ShadowToast.shownToastCount() > antes);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void clicarAbrir(AlertDialog dialogo) {
        // BUTTON_NEUTRAL is the open action of the saved-file dialog.
        dialogo.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Os salvamentos correm em outra thread e voltam pela thread principal. */
    private static void esperar(BooleanSupplier feito) {
        // Up to 500 rounds of 10 ms (about five seconds), each followed by idling the main looper
        // so callbacks from the worker thread run. The final assert fails the test on timeout.
        for (int i = 0; i < 500 && !feito.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(feito.getAsBoolean());
    }
}
