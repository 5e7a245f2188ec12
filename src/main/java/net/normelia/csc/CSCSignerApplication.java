/*
 * Starts a Spring Boot web application, sends the user's browser to a landing page once the
 * application is ready, and keeps the main thread polling static flags on Bizlogic. The JVM ends
 * with exit code 0 when the transaction completes, or 1 on timeout, a reported error, an interrupt
 * or a browser launch failure. SecureConfig.secure() is called before Spring starts.
 */
package net.normelia.csc;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.normelia.csc.service.Bizlogic;
import net.normelia.secure.config.SecureConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

@SpringBootApplication
public class CSCSignerApplication {

	@Autowired Bizlogic bizlogic;

	public static void main(String[] args) {
		SecureConfig.secure();

		// Spring Boot would make every start headless, which turns off the desktop browser API;
		// keep the JDK's own answer, which is headless only where there is no display.
		new SpringApplicationBuilder(CSCSignerApplication.class).headless(GraphicsEnvironment.isHeadless()).run(args);

		// Poll the completion of cloud signing transaction
		long startTime = System.currentTimeMillis();
		// run(args) returns once the context is up, so this loop keeps main alive and checks the
		// flags every 5 seconds.
		try {
			while (!Bizlogic.transactionCompleted) {
				Thread.sleep(5000);
				// Bizlogic.timeout is read as seconds: a value of 120 gives 120000 ms. The timeout
				// is tested before the error flag, so if both apply, the timeout message is
				// printed.
				if (System.currentTimeMillis() - startTime >= (Bizlogic.timeout * 1000)) {
					System.out.println("Timeout encountered. Failed to perform cloud signing. Please contact Support at support@signer.example for assistance.");
					System.exit(1);
				} else if (Bizlogic.errorEncountered) {
					System.out.println("Unexpected error encountered during cloud signing. Please contact Support at support@signer.example for assistance.");
					System.exit(1);
				}
			}
		} catch (InterruptedException e) {
			System.out.println("Failed to perform cloud signing. Please contact Support at support@signer.example for assistance.");
			System.exit(1);
		}
		// Reached only after transactionCompleted is true; the exit also stops the running web
		// server.
		System.exit(0);
	}

	/**
	 * ApplicationReadyEvent fires after the web server has started, so the callback endpoint is
	 * already serving when the browser opens the landing page.
	 */
	@EventListener(ApplicationReadyEvent.class)
    void applicationReadyEvent() {
		// Launch landing page in user's default browser for cloud user authentication
		browse(bizlogic.constructLandingPageUrl());
    }

	/**
	 * Falls back to a rundll32 command when the Desktop API is unsupported, which works only on
	 * Windows. Runtime.exec splits the string on whitespace, so the URL must contain no spaces.
	 * Any launch failure exits with code 1.
	 */
	public static void browse(String url) {
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.browse(new URI(url));
			} catch (IOException | URISyntaxException e) {
				System.out.println("Failed to launch browser for cloud signing. Please contact Support at support@signer.example for assistance.");
				System.exit(1);
			}
		} else {
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec("rundll32 url.dll,FileProtocolHandler " + url);
			} catch (IOException e) {
				System.out.println("Failed to launch browser for cloud signing. Please contact Support at support@signer.example for assistance.");
				System.exit(1);
			}
		}
	}
}
