/*
 * Serves one GET endpoint whose path comes from the csc.callbackPath property. It takes the code
 * and state query parameters of the browser redirect and returns Bizlogic.processRedirect's
 * response unchanged, with its exceptions passed on to Spring.
 */
package net.normelia.csc.controller;

import lombok.extern.slf4j.Slf4j;

import net.normelia.csc.service.Bizlogic;
import net.normelia.dsm.DSMException;
import net.normelia.utility.exception.NormeliaException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class RestEndpointController {

    @Autowired Bizlogic bizlogic;

    /**
     * Both parameters are required, so Spring rejects a request missing either one before Bizlogic
     * is called.
     */
    @GetMapping("${csc.callbackPath}")
    public ResponseEntity<String> processRedirect( @RequestParam(name="code") String code, @RequestParam(name="state") String state) throws NormeliaException, DSMException {
        return bizlogic.processRedirect(code, state);
    }
}
