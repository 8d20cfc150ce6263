// Seeds the Parse backend stand-in (start runs it on a fresh database): every class the app reads,
// with a schema holding each column its queries use (PostgreSQL rejects a where on a missing one),
// and a small sample hospital on the map cloud's sample building (stubs/building). Rows get fixed
// object ids (config.json allows them); the map ids are the ones TestActivity uses. Files in
// samples/ are uploaded through /files. Talks to the server's REST API with the master key.
const fs = require('fs');
const config = require('./config.json');

async function call(method, route, body, type = 'application/json') {
  const res = await fetch(config.serverURL + route, {
    method,
    headers: {'X-Parse-Application-Id': config.appId, 'X-Parse-Master-Key': config.masterKey, 'Content-Type': type},
    body: Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${route}: ${JSON.stringify(json)}`);
  return json;
}

const S = 'String', N = 'Number', B = 'Boolean', D = 'Date', A = 'Array', G = 'GeoPoint', F = 'File';
const ptr = targetClass => ({type: 'Pointer', targetClass});
const rel = targetClass => ({type: 'Relation', targetClass});
const schemas = {
  District: {name: S},
  POIGenre: {name: S, iconUrl: S, type: S, subtype: S, order: N, useMap: B, hot: B, isIcon: B, visible: B},
  MappingProject: {
    name: S, title: S, picture: S, ipsmap_cloud_token: S, ipsmap_cloud_buildingid: S, bg_cloud_buildingid: S,
    floorName: S, floorNumber: N, zoom: N, navigationZoom: N, angle: N, powerThreshold: N, inToOut: N, outToIn: N,
    gpsFloorlayer: N, gps_offset_lat: N, gps_offset_lon: N, order: N, wifi: B, visible: B, isDebug: B,
    centerPoint: G, district: ptr('District'), escalatorFirst: A, genre: rel('POIGenre'),
  },
  App: {pkgName: S, scheme: S, type: S, project: rel('MappingProject')},
  POI: {name: S, showName: S, link: S, floor: S, lat: N, lon: N, order: N, project: ptr('MappingProject'), genre: ptr('POIGenre')},
  Synonym: {synonym: A},
  LocationShare: {deviceId: S, userName: S, groupId: S, floor: S, location: G, project: ptr('MappingProject'), owner: B, isQuit: B},
  Background: {
    deviceId: S, phoneNumber: S, userDescription: S, locationRegion: S, floorName: S, locationRegions: A,
    enterAt: D, leaveAt: D, durationTime: N, lonLat: G, project: ptr('MappingProject'),
  },
  AndroidLSR: {name: S, buildingId: S, file: F},
  NavigationPhoto: {url: S, buildingId: S, comment: S, selfId: N},
  FeedBack: {score: N, comments: A, content: S, startName: S, targetName: S, isSimulation: B, project: ptr('MappingProject')},
  BaiduKey: {apiKey: S, appId: S, appName: S, packageName: S, secretKey: S},
  BeaconMap: {}, IpsUser: {}, Partner: {}, Punch: {},
};

const pointer = (className, objectId) => ({__type: 'Pointer', className, objectId});
const addRelation = (className, ids) => ({__op: 'AddRelation', objects: ids.map(id => pointer(className, id))});
const geo = (latitude, longitude) => ({__type: 'GeoPoint', latitude, longitude});
const date = time => ({__type: 'Date', iso: new Date(time).toISOString()});

async function upload(name, type) {
  const file = await call('POST', '/files/' + name, fs.readFileSync(__dirname + '/samples/' + name), type);
  return {__type: 'File', name: file.name, url: file.url};
}

async function create(className, rows) {
  const requests = rows.map(body => ({method: 'POST', path: '/parse/classes/' + className, body}));
  for (const result of await call('POST', '/batch', {requests})) {
    if (result.error) throw new Error(`${className}: ${JSON.stringify(result.error)}`);
  }
}

// The rooms of stubs/building: name, floor, self (the region's id there), lon, lat (its centre),
// genre, and link when it differs from self (the link ids that TestActivity searches for).
const rooms = [
  ['挂号处', '1', '11', 121.4700735, 31.2302156, 'gnService', 'Mv22bb4QWI'],
  ['药房', '1', '12', 121.4702101, 31.2302156, 'gnService', 'UJx02Y1FyR'],
  ['卫生间', '1', '13', 121.4703152, 31.2302156, 'gnToilet'],
  ['楼梯', '1', '101', 121.4704097, 31.2302156, 'gnStairs'],
  ['停车场', '1', '14', 121.4700840, 31.2300539, 'gnParking'],
  ['收费处', '1', '15', 121.4702626, 31.2300539, 'gnService', 'bXTu1S1Dzk'],
  ['电梯', '1', '102', 121.4704097, 31.2300539, 'gnElevator'],
  ['内科', '2', '21', 121.4700735, 31.2302156, 'gnDepartment', 'rIOVisqH8o'],
  ['外科', '2', '22', 121.4702101, 31.2302156, 'gnDepartment'],
  ['卫生间', '2', '23', 121.4703152, 31.2302156, 'gnToilet'],
  ['楼梯', '2', '201', 121.4704097, 31.2302156, 'gnStairs'],
  ['检验科', '2', '24', 121.4700840, 31.2300539, 'gnDepartment', '481RceIJ2K'],
  ['放射科', '2', '25', 121.4702626, 31.2300539, 'gnDepartment'],
  ['电梯', '2', '202', 121.4704097, 31.2300539, 'gnElevator'],
];
// AppUtils.getDeviceId() on Robolectric's device (SDK 35), as the footprint screen asks for it.
const deviceId = 'ffffffff-ca30-776e-ffff-ffffef05ac4a';

async function main() {
  for (const [className, fields] of Object.entries(schemas)) {
    const typed = {};
    for (const [key, field] of Object.entries(fields)) typed[key] = typeof field === 'string' ? {type: field} : field;
    await call('POST', '/schemas/' + className, {className, fields: typed});
  }

  const icon = {};
  for (const name of ['toilet', 'elevator', 'stairs', 'parking', 'kiosk', 'water', 'atm', 'shop', 'entrance', 'nursery',
    'department', 'service']) {
    icon[name] = (await upload(name + '.png', 'image/png')).url;
  }
  const genres = [
    // objectId, name, icon, type, subtype, isIcon, hot, useMap, visible
    ['gnToilet', '卫生间', 'toilet', 'facility', 'toilet', true, false, false, true],
    ['gnElevator', '电梯', 'elevator', 'transfer', 'elevator', true, false, false, true],
    ['gnStairs', '楼梯', 'stairs', 'transfer', 'stair', true, false, false, true],
    // searched on the map itself: a map region matches when its type equals this name
    ['gnParking', 'parking', 'parking', 'parking', undefined, true, false, true, true],
    ['gnKiosk', '自助机', 'kiosk', 'facility', 'kiosk', true, false, false, true],
    ['gnWater', '饮水处', 'water', 'facility', 'water', true, false, false, true],
    ['gnAtm', '取款机', 'atm', 'facility', 'atm', true, false, false, true],
    ['gnShop', '便利店', 'shop', 'store', 'shop', true, false, false, true],
    ['gnEntrance', '出入口', 'entrance', 'facility', 'entrance', true, false, false, true],
    ['gnNursery', '母婴室', 'nursery', 'facility', 'nursery', true, false, false, false],
    ['gnDepartment', '科室', 'department', 'store', 'department', false, true, false, true],
    ['gnService', '服务窗口', 'service', 'store', 'service', false, true, false, true],
  ];
  await create('POIGenre', genres.map(([objectId, name, iconName, type, subtype, isIcon, hot, useMap, visible], i) =>
    ({objectId, name, iconUrl: icon[iconName], type, subtype, order: i + 1, isIcon, hot, useMap, visible})));
  await create('District', [{objectId: 'dtHuangpu', name: '黄浦区'}, {objectId: 'dtXuhui', name: '徐汇区'}]);

  const picture = (await upload('hospital.png', 'image/png')).url;
  const project = (objectId, name, district, visible, isDebug) => ({
    objectId, name, title: name + '门诊楼', picture, district: pointer('District', district), visible, isDebug,
    ipsmap_cloud_token: 'demo-token', ipsmap_cloud_buildingid: 'demo-building', bg_cloud_buildingid: 'demo-building',
    floorNumber: 1, floorName: '1', zoom: 20, navigationZoom: 21, angle: 0, powerThreshold: -90, inToOut: 5, outToIn: 5,
    gpsFloorlayer: 1, gps_offset_lat: 0, gps_offset_lon: 0, wifi: false, escalatorFirst: [1],
    centerPoint: geo(31.2301617, 121.4702101), genre: addRelation('POIGenre', genres.map(g => g[0])),
  });
  await create('MappingProject', [
    project('BmWlsPE3JH', '示例医院', 'dtHuangpu', true, false),
    project('lGaWCUtqoj', '示例医院(停用)', 'dtXuhui', false, false),
    // the debug hospital is a Wi-Fi project: the sample building holds Wi-Fi data (aplist.xml, rss_wifi.xml)
    {...project('VhsehJzuZA', '调试医院', 'dtXuhui', true, true), wifi: true},
  ]);
  await create('App', [{objectId: 'xundaoApp', pkgName: 'com.quarovia.xundao', scheme: 'xundao', type: 'android',
    project: addRelation('MappingProject', ['BmWlsPE3JH', 'lGaWCUtqoj', 'VhsehJzuZA'])}]);

  await create('POI', rooms.map(([name, floor, self, lon, lat, genre, link = self], i) => ({
    objectId: 'poi' + self, name, showName: name === '卫生间' ? floor + 'F' + name : undefined, link, floor, lat, lon,
    order: i + 1, project: pointer('MappingProject', 'BmWlsPE3JH'), genre: pointer('POIGenre', genre),
  })));
  // The first term of each is a POI name: the search sends that one to the server.
  await create('Synonym', [
    {objectId: 'synToilet', synonym: ['卫生间', '厕所', '洗手间']},
    {objectId: 'synCashier', synonym: ['收费处', '缴费', '交费']},
    {objectId: 'synLab', synonym: ['检验科', '化验', '抽血']},
  ]);
  await create('NavigationPhoto', await Promise.all([1, 2].map(async floor => ({
    objectId: 'photo' + floor, url: (await upload(`elevator-${floor}f.png`, 'image/png')).url,
    buildingId: 'demo-building', comment: floor + 'F电梯厅', selfId: floor,
  }))));
  await create('AndroidLSR', [{objectId: 'lsrWalk1F', name: '1F 挂号处到卫生间', buildingId: 'demo-building',
    file: await upload('walk-1f.json', 'application/json')}]);

  // 35 footprints of the test device over five days (a second page of 30), and three of the
  // device id that TestActivity asks for.
  const footprint = (objectId, device, projectId, n, start) => {
    const [name, floor, , lon, lat] = rooms[n % rooms.length];
    const minutes = 5 + (n % 4) * 5;
    return {
      objectId, deviceId: device, phoneNumber: '13800000000', userDescription: name + '停留', locationRegion: name,
      floorName: floor, locationRegions: [rooms[(n + rooms.length - 1) % rooms.length][0], name],
      enterAt: date(start), leaveAt: date(start + minutes * 60000), durationTime: minutes * 60, lonLat: geo(lat, lon),
      project: pointer('MappingProject', projectId),
    };
  };
  const day = Date.parse('2024-05-06T08:00:00+08:00');
  const rows = [];
  for (let n = 0; n < 35; n++) {
    rows.push(footprint('bg' + (n + 1), deviceId, 'BmWlsPE3JH', n, day + Math.floor(n / 7) * 86400000 + (n % 7) * 2700000));
  }
  for (let n = 0; n < 3; n++) rows.push(footprint('bgTest' + (n + 1), '123456', 'VhsehJzuZA', n, day + n * 2700000));
  await create('Background', rows);

  await call('PUT', '/config', {params: {
    aos_app_url: (await upload('xundao-37.apk', 'application/vnd.android.package-archive')).url,
    aos_version_name: '3.7.0', aos_min_version_name: '3.0.0', aos_app_info: '优化室内定位与导航',
    aos_version_code: 37, aos_min_version_code: 30,
  }});
}

main().catch(e => {
  console.error('seed failed:', e.message);
  process.exit(1);
});
