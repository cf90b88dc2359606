/*
 * Integration tests that run telteNor.Edugestio against the stub ServidorEdugestio. The stub is
 * started fresh from stubs/dades.txt before every test, so no change made by one test reaches the
 * next. Setup sets the edugestio.* system properties to the stub's address and account before any
 * test builds its own Edugestio. Each test then checks either the returned names or, through
 * web.membres and web.pagament, what the stub holds afterwards.
 */
package telteNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import edugestio.ServidorEdugestio;

public class EdugestioTest {
	private ServidorEdugestio web;

	@Before
	public void engegarWeb() throws Exception {
		// Port 0 lets the system pick a free port, and web.port() reads back the one actually
		// bound.
		web = new ServidorEdugestio(0, Paths.get("stubs/dades.txt"));
		// run() keeps accepting until close() shuts the socket, so this thread ends after
		// aturarWeb.
		new Thread(web).start();
		System.setProperty("edugestio.url", "http://localhost:" + web.port());
		System.setProperty("edugestio.usuari", "entrenador");
		System.setProperty("edugestio.contrasenya", "pilota2026");
	}

	@After
	public void aturarWeb() throws Exception {
		web.close();
	}

	@Test
	public void validarPagamentsTornaQuiHaPagatElConcepteAquellDia() throws Exception {
		Edugestio edugestio = new Edugestio();
		assertEquals(Arrays.asList("Anna Puig Soler", "Núria Ferré Camps"),
				edugestio.validarPagaments("Quota partit", "14/11/2026"));
		assertEquals(Arrays.asList("Pere Vidal Roca", "Martí Solà Riera"),
				edugestio.validarPagaments("Inscripció torneig", "14/11/2026"));
		assertEquals(Arrays.asList("Pere Vidal Roca"), edugestio.validarPagaments("Samarreta (equipació)", "14/11/2026"));
		try {
			edugestio.validarPagaments("Quota torneig", "14/11/2026");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void activarPagamentAlumneAfegeixAlumneIManteElsMarcats() throws Exception {
		assertTrue(new Edugestio().activarPagamentAlumne("Partit dissabte", "1", "Jordi Mas Pons", "Quota partit"));
		// The group keeps its existing members 100001 and 200001 and gains 100003, and the payment
		// value "-" shows that a pending entry was created.
		assertEquals(new HashSet<>(Arrays.asList("100001", "100003", "200001")), web.membres("12014"));
		assertEquals("-", web.pagament("1234", "100003"));
		assertTrue(new Edugestio().activarPagamentAlumne("Partit diumenge", "1", "Jordi Mas Pons", "Inscripció torneig"));
		assertEquals(new HashSet<>(Arrays.asList("100002", "100003", "200002")), web.membres("12015"));
		assertEquals(new HashSet<>(Arrays.asList("100001", "100003", "200001")), web.membres("12014"));
		assertEquals("-", web.pagament("10250", "100003"));
	}

	@Test
	public void activarPagamentAlumneFallaSiElNomNoEsALaLlistaDelCurs() throws Exception {
		try {
			new Edugestio().activarPagamentAlumne("Partit dissabte", "1", "Núria Ferré Camps", "Quota partit");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("El nom de l'alumne no existeix."));
		}
		// The failed call must leave the group and the payments unchanged, where null means there
		// is no payment entry at all.
		assertEquals(new HashSet<>(Arrays.asList("100001", "200001")), web.membres("12014"));
		assertNull(web.pagament("1234", "100003"));
	}
}
