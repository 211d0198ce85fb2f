// Stand-in for the app's API server, written for the app's tests and start command:
// a small working replacement that answers from the files in data/ and the request.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');

function readData(name) {
  return JSON.parse(fs.readFileSync(path.join(__dirname, 'data', name), 'utf8'));
}

// Great-circle distance in km (haversine, R = 6371 km).
function distanceKm(lat1, lon1, lat2, lon2) {
  const rad = (d) => (d * Math.PI) / 180;
  const dLat = rad(lat2 - lat1);
  const dLon = rad(lon2 - lon1);
  const a = Math.sin(dLat / 2) ** 2 +
    Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
}

const isNum = (v) => typeof v === 'number' && Number.isFinite(v);

function sendJson(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, {
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(body),
  });
  res.end(body);
}

// ports: {plain, tls} of the live speed-test server.
function createApiServer(ports) {
  const serverData = readData('servers.json');
  const near = readData('near.json');
  const users = readData('users.json');
  const records = { inits: [], feedback: [], steps: [] };

  const withPorts = (s) => ({ ...s, host: 'localhost', port: ports.plain, sslPort: ports.tls });

  const handlers = {
    '/init'(body, req) {
      const { mob, lat, lon } = body;
      records.inits.push({ mob, lat: lat ?? null, lon: lon ?? null });
      const located = isNum(lat) && isNum(lon);
      let servers = serverData.servers.map((s) => ({
        ...withPorts(s),
        dist: located ? Math.round(distanceKm(lat, lon, s.lat, s.lon)) : -1,
      }));
      if (located) servers.sort((a, b) => a.dist - b.dist);
      const isp = serverData.isp;
      const ip = String(req.socket.remoteAddress || '').replace(/^::ffff:/, '');
      return [200, {
        ip,
        servers,
        isp: { ...withPorts(isp), dist: located ? Math.round(distanceKm(lat, lon, isp.lat, isp.lon)) : -1 },
      }];
    },
    '/near'(body) {
      const { lat, lon } = body;
      if (!isNum(lat) || !isNum(lon)) return [400, { error: 'location required' }];
      const results = near
        .map((r) => ({ r, d: distanceKm(lat, lon, r.lat, r.lon) }))
        .sort((a, b) => a.d - b.d)
        .slice(0, 20)
        .map(({ r, d }) => ({ ...r, dist: Math.round(d * 10) / 10 }));
      return [200, { results }];
    },
    '/feedback'(body) {
      const { mob, text, email } = body;
      if (typeof text !== 'string' || text.trim() === '') return [400, { error: 'empty text' }];
      records.feedback.push({ mob, text, email });
      return [200, { status: 'ok' }];
    },
    '/user'(body) {
      const { login, password } = body;
      const hash = String(password ?? '').toLowerCase();
      const user = users.find((u) => u.login === login && u.password.toLowerCase() === hash);
      return [200, { userId: user ? user.id : 0 }];
    },
    '/step'(body) {
      const { mob, step } = body;
      records.steps.push({ mob, step });
      return [200, { status: 'ok' }];
    },
  };

  return http.createServer((req, res) => {
    req.on('error', () => {});
    res.on('error', () => {});
    const urlPath = req.url.split('?')[0];
    if (req.method === 'GET' && urlPath === '/records') return sendJson(res, 200, records);
    const handler = req.method === 'POST' && Object.hasOwn(handlers, urlPath) ? handlers[urlPath] : null;
    if (!handler) {
      req.resume();
      return sendJson(res, 404, { error: 'not found' });
    }
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      let body;
      try {
        body = JSON.parse(Buffer.concat(chunks).toString('utf8'));
      } catch (e) {
        body = null;
      }
      if (body === null || typeof body !== 'object' || Array.isArray(body)) {
        return sendJson(res, 400, { error: 'bad request' });
      }
      const [status, reply] = handler(body, req);
      sendJson(res, status, reply);
    });
  });
}

module.exports = { createApiServer };
