// Talks to a Print Station over its encrypted local endpoint, /v1/requests, with WebCrypto only.
// Each request is signed ES256 by this device's key (a JWS), then encrypted RSA-OAEP-256 + A256GCM
// to the station's key (a JWE); the reply comes back encrypted under a fresh 32-byte reply key.
(function (root) {
  'use strict';
  const subtle = root.crypto.subtle;
  const utf8 = new TextEncoder();
  const fromUtf8 = new TextDecoder();

  function encode(bytes) {
    let binary = '';
    for (const value of new Uint8Array(bytes)) binary += String.fromCharCode(value);
    return btoa(binary).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  }

  function decode(text) {
    const binary = atob(text.replace(/-/g, '+').replace(/_/g, '/'));
    return Uint8Array.from(binary, character => character.charCodeAt(0));
  }

  function random(length) {
    return root.crypto.getRandomValues(new Uint8Array(length));
  }

  async function hash(bytes) {
    return encode(await subtle.digest('SHA-256', bytes));
  }

  function problem(reply) {
    const error = new Error(reply.message || 'The Print Station did not complete this request.');
    error.code = reply.code || '';
    return error;
  }

  // RFC 7638: the SHA-256 of the required members in name order.
  function thumbprint(jwk) {
    const members = jwk.kty === 'RSA' ? { e: jwk.e, kty: 'RSA', n: jwk.n }
      : { crv: jwk.crv, kty: jwk.kty, x: jwk.x, y: jwk.y };
    return hash(utf8.encode(JSON.stringify(members)));
  }

  // Reads /v1/info. Its X-SB-Station-Proof signs the epoch, the X-SB-Nonce sent here and the
  // SHA-256 of the body, and must verify under the signing key that the body names.
  async function station(endpoint) {
    const nonce = encode(random(24));
    const response = await fetch(endpoint + '/v1/info', { cache: 'no-store', headers: { 'X-SB-Nonce': nonce } });
    const body = new Uint8Array(await response.arrayBuffer());
    const info = JSON.parse(fromUtf8.decode(body));
    const observed = performance.now();
    if (response.status !== 200) throw problem(info);
    if (info.protocol !== 'alnomex-local-print' || info.version !== 1) throw new Error('This address is not a Print Station.');
    const verifyKey = await subtle.importKey('jwk', { kty: 'EC', crv: 'P-256', x: info.signingKey.x, y: info.signingKey.y },
      { name: 'ECDSA', namedCurve: 'P-256' }, false, ['verify']);
    const signed = ['SB-RESPONSE-1', response.headers.get('X-SB-Epoch'), nonce, await hash(body)].join('\n');
    let verified = false;
    try {
      verified = await subtle.verify({ name: 'ECDSA', hash: 'SHA-256' }, verifyKey,
        decode(response.headers.get('X-SB-Station-Proof') || ''), utf8.encode(signed));
    } catch (ignored) { /* a malformed proof leaves the station unverified */ }
    if (!verified || response.headers.get('X-SB-Epoch') !== info.epoch) {
      throw new Error('The Print Station could not prove its identity.');
    }
    if (!info.ready) throw new Error('Shared printing is paused. Enable it in the desktop app.');
    return {
      endpoint, info,
      encryptKey: await subtle.importKey('jwk', { kty: 'RSA', n: info.encryptionKey.n, e: info.encryptionKey.e,
        alg: 'RSA-OAEP-256' }, { name: 'RSA-OAEP', hash: 'SHA-256' }, false, ['encrypt']),
      signingThumbprint: await thumbprint(info.signingKey),
      encryptionThumbprint: await thumbprint(info.encryptionKey),
      // Request times follow the station's clock, so this device's clock skew does not matter.
      now: () => info.serverTime + Math.round(performance.now() - observed)
    };
  }

  async function request(station, signingKey, kid, operation, data) {
    const replyBytes = random(32);
    const requestId = root.crypto.randomUUID();
    const now = station.now();
    const payload = {
      version: 1, requestId, operation, stationId: station.info.stationId, epoch: station.info.epoch,
      issuedAt: now, expiresAt: now + 90000, replyKey: encode(replyBytes), data
    };
    const signingInput = encode(utf8.encode(JSON.stringify({ alg: 'ES256', kid, typ: 'SB-LOCAL-REQUEST-1' })))
      + '.' + encode(utf8.encode(JSON.stringify(payload)));
    const signature = await subtle.sign({ name: 'ECDSA', hash: 'SHA-256' }, signingKey, utf8.encode(signingInput));
    const header = encode(utf8.encode(JSON.stringify({
      alg: 'RSA-OAEP-256', enc: 'A256GCM', kid: 'station-enc-1', typ: 'SB-LOCAL-PRINT-1'
    })));
    const contentKey = random(32), iv = random(12);
    const sealed = new Uint8Array(await subtle.encrypt({ name: 'AES-GCM', iv, additionalData: utf8.encode(header) },
      await subtle.importKey('raw', contentKey, 'AES-GCM', false, ['encrypt']),
      utf8.encode(signingInput + '.' + encode(signature))));
    const jwe = [header, encode(await subtle.encrypt({ name: 'RSA-OAEP' }, station.encryptKey, contentKey)),
      encode(iv), encode(sealed.slice(0, -16)), encode(sealed.slice(-16))].join('.');
    // Only the holder of the station's key can read the reply key, so a reply that opens under it
    // comes from the station.
    const response = await fetch(station.endpoint + '/v1/requests', {
      method: 'POST', cache: 'no-store', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify({ jwe })
    });
    const envelope = await response.json();
    if (response.status !== 200) throw problem(envelope);
    const parts = envelope.jwe.split('.');
    const replyHeader = JSON.parse(fromUtf8.decode(decode(parts[0])));
    if (parts.length !== 5 || replyHeader.alg !== 'dir' || replyHeader.enc !== 'A256GCM'
      || replyHeader.kid !== requestId || replyHeader.typ !== 'SB-LOCAL-RESPONSE-1') {
      throw new Error('The Print Station reply belongs to another request.');
    }
    const ciphertext = new Uint8Array([...decode(parts[3]), ...decode(parts[4])]);
    const clear = await subtle.decrypt({ name: 'AES-GCM', iv: decode(parts[2]), additionalData: utf8.encode(parts[0]) },
      await subtle.importKey('raw', replyBytes, 'AES-GCM', false, ['decrypt']), ciphertext);
    const reply = JSON.parse(fromUtf8.decode(clear));
    if (reply.requestId !== requestId) throw new Error('The Print Station reply belongs to another request.');
    return reply;
  }

  // The code both sides show: SHA-256 over the station, the invitation and the three keys.
  async function verificationCode(station, invitationId, clientThumbprint) {
    const transcript = ['SB-PAIR-MATCH-1', station.info.stationId, invitationId, station.signingThumbprint,
      station.encryptionThumbprint, clientThumbprint].join('\n');
    const digest = new Uint8Array(await subtle.digest('SHA-256', utf8.encode(transcript)));
    const hex = [...digest.slice(0, 4)].map(value => value.toString(16).padStart(2, '0')).join('').toUpperCase();
    return hex.slice(0, 4) + ' ' + hex.slice(4);
  }

  const wait = milliseconds => new Promise(resolve => setTimeout(resolve, milliseconds));

  // Pairs with the eight-digit code shown on the station, reports the verification code through
  // shown, and waits for approval there. Returns the saved form of the connection.
  async function pair(station, storeId, name, manualCode, shown) {
    const keys = await subtle.generateKey({ name: 'ECDSA', namedCurve: 'P-256' }, true, ['sign', 'verify']);
    const exported = await subtle.exportKey('jwk', keys.publicKey);
    const publicKey = { kty: 'EC', crv: 'P-256', x: exported.x, y: exported.y, alg: 'ES256', use: 'sig' };
    const kid = await thumbprint(publicKey);
    const started = await request(station, keys.privateKey, kid, 'pair.start', {
      invitationId: '', storeId, credential: { type: 'MANUAL_CODE', value: manualCode.replace(/\s/g, '') },
      client: { name, type: 'WEB', appVersion: 'connect-1', publicKey }, requestedPurposes: ['RECEIPT', 'BARCODE']
    });
    if (started.status !== 202) throw problem(started);
    const code = await verificationCode(station, started.data.invitationId, kid);
    if (code !== started.data.verificationCode) throw new Error('The pairing codes differ. Stop and connect again.');
    shown(code);
    let reply = started;
    while (reply.status === 202 && station.now() < started.data.expiresAt) {
      await wait(Math.max(750, Math.min(3000, started.data.pollAfterMs || 1000)));
      reply = await request(station, keys.privateKey, kid, 'pair.status',
        { pairingId: started.data.pairingId, pollToken: started.data.pollToken });
    }
    if (reply.status !== 200 || reply.code !== 'PAIRING_APPROVED') throw problem(reply);
    return {
      stationId: station.info.stationId, clientId: reply.data.clientId,
      signingThumbprint: station.signingThumbprint, encryptionThumbprint: station.encryptionThumbprint,
      privateKey: await subtle.exportKey('jwk', keys.privateKey)
    };
  }

  // Opens a saved connection; null when the station's identity is no longer the paired one.
  async function open(station, saved) {
    if (!saved || saved.stationId !== station.info.stationId || saved.signingThumbprint !== station.signingThumbprint
      || saved.encryptionThumbprint !== station.encryptionThumbprint) return null;
    const key = await subtle.importKey('jwk', saved.privateKey, { name: 'ECDSA', namedCurve: 'P-256' }, false, ['sign']);
    return (operation, data) => request(station, key, saved.clientId, operation, data);
  }

  async function outputs(connection) {
    const reply = await connection('capabilities.get', {});
    if (reply.status !== 200) throw problem(reply);
    return reply.data;
  }

  // Sends a one-copy connection test to a granted output and follows it until it leaves the queue.
  async function testPrint(station, connection, store, output) {
    const now = station.now();
    const document = {
      version: 1, jobId: root.crypto.randomUUID(), storeId: store.storeId, purpose: output.purpose,
      profileVersion: output.profileVersion, deadline: now + 300000, quantity: 1
    };
    if (output.purpose === 'RECEIPT') {
      document.order = {
        reference: 'Connection test, no sale', order_date: new Date(now).toISOString(),
        currency_code: store.currencyCode || 'NGN', subtotal: '0', total: '0', total_paid: '0', balance: '0',
        vat: '0', items: [{ product_name: 'Printer connection test', qty: '1', price: '0' }]
      };
    } else {
      document.label = {
        title: 'Connection test', barcode: '00001234',
        options: { name: true, price: false, sku: false, numbers: true, store: false }
      };
    }
    let reply = await connection('job.submit', { outputId: output.outputId, document });
    if (reply.status !== 202) throw problem(reply);
    for (let attempt = 0; attempt < 30 && ['QUEUED', 'SUBMITTING'].includes(reply.data.state); attempt++) {
      await wait(1000);
      reply = await connection('job.status', { jobId: document.jobId });
      if (reply.status !== 200) throw problem(reply);
    }
    return reply.data;
  }

  root.SharedPrintClient = { decode, station, pair, open, outputs, testPrint };
})(globalThis);
