package br.com.qualaza.erp;

import static org.junit.Assert.*;

import android.net.Uri;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** As regras em que os salvamentos se apoiam: tipo, nome e mime; assinatura; origem do ERP. */
@RunWith(RobolectricTestRunner.class)
public class RegrasTest {

    @Test
    public void nomeETipo() throws Exception {
        // Diretorios (dos dois tipos de barra) e pontos iniciais saem.
        assertEquals("nota.pdf", campo(ErpDownloads.validarTipo("../x/..nota.pdf", "application/pdf"), "nome"));
        assertEquals("nota.pdf", campo(ErpDownloads.validarTipo("C:\\docs\\nota.pdf", "application/pdf"), "nome"));
        // Extensao bloqueada nem chega a allowlist.
        assertNull(ErpDownloads.validarTipo("pagina.html", "application/octet-stream"));
        // Sem extensao no nome: reconstruida pelo mime.
        assertEquals("relatorio.xlsx", campo(ErpDownloads.validarTipo("relatorio",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), "nome"));
        assertNull(ErpDownloads.validarTipo("relatorio", "application/octet-stream"));
        // Mime que contradiz a extensao e recusado; octet-stream e aceito com o mime canonico.
        assertNull(ErpDownloads.validarTipo("nota.pdf", "text/html"));
        assertEquals("application/pdf", campo(ErpDownloads.validarTipo("nota.pdf", "application/octet-stream"), "mime"));
        // Mime aceito para a extensao, limpo de parametros e caixa, grava o canonico.
        assertEquals("text/csv", campo(ErpDownloads.validarTipo("dados.csv", " Application/Vnd.MS-Excel; charset=x"), "mime"));
    }

    @Test
    public void assinatura() {
        assertTrue(ErpDownloads.conteudoCoerente("pdf", bytes("%PDF-1.7")));
        assertFalse(ErpDownloads.conteudoCoerente("pdf", bytes("PK\u0003\u0004")));
        assertTrue(ErpDownloads.conteudoCoerente("txt", bytes("a<b c")));
        assertFalse(ErpDownloads.conteudoCoerente("txt", bytes("abc\u0000def")));
        assertFalse(ErpDownloads.conteudoCoerente("csv", bytes("\uFEFF \r\n\t<html>")));
        assertFalse(ErpDownloads.conteudoCoerente("txt", bytes("abc")));
    }

    @Test
    public void origemDoErp() {
        assertTrue(ErpWebViewClient.isAllowedErpUrl(Uri.parse(ErpDownloads.ORIGEM)));
        assertTrue(ErpWebViewClient.isAllowedErpUrl(Uri.parse(ErpDownloads.ORIGEM + "/vendas?id=1")));
        assertFalse(ErpWebViewClient.isAllowedErpUrl(Uri.parse("http://sistema.empresa.example")));
        assertFalse(ErpWebViewClient.isAllowedErpUrl(Uri.parse("https://outro.example")));
        assertFalse(ErpWebViewClient.isAllowedErpUrl(Uri.parse(ErpDownloads.ORIGEM + ":8443")));
        assertFalse(ErpWebViewClient.isAllowedErpUrl(null));
    }

    private static String campo(Object tipo, String nome) throws Exception {
        Field f = tipo.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return (String) f.get(tipo);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
