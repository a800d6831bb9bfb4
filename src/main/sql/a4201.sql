-- Server side, PostgreSQL dialect. The primary database holds a4200_trace; the secondary one
-- (conAmefBonuri) holds the Z reports and their loader, schema a4201_loader, whose functions
-- DbAccessImpl calls as {? = call ...}: out parameters mesaj and cod (0 = done) come first, and
-- insert_msj also returns id_msj. A row whose call carries no message id goes to the message that
-- insert_msj last created in the same session, and a cote to the receipt inserted last.

create or replace function to_number(text) returns numeric
    language sql immutable as 'select $1::numeric';

create table if not exists a4200_trace (
    secventa bigint,
    operatie varchar(100),
    durata bigint
);

create table if not exists a4201_msj (
    id bigserial primary key,
    secventa numeric,
    nui varchar(10),
    id_z varchar(4),
    id_data varchar(14),
    id_data_z varchar(14),
    nr_a numeric,
    nr_b numeric,
    tot_b numeric,
    nr_bc numeric,
    nr_an numeric,
    tot_a numeric,
    nr_r numeric,
    tot_r numeric,
    nr_m numeric,
    tot_m numeric,
    tot_tva numeric,
    sume_serv_in numeric,
    sume_serv_out numeric,
    tot_c numeric,
    nr_b_me numeric,
    unique (nui, id_z)
);

create table if not exists a4201_bonsv (
    secventa numeric,
    id_msj numeric,
    nr_bon numeric,
    moneda_i varchar(3),
    suma_i numeric,
    moneda_p varchar(3),
    suma_p numeric,
    com numeric,
    tottva numeric,
    data_bon date
);

create table if not exists a4201_cote_bon (
    secventa numeric,
    id_msj numeric,
    id_bon numeric,
    cota_com numeric,
    tva numeric
);

create table if not exists a4201_act (
    id_msj numeric,
    tip_act numeric,
    tot_act numeric,
    tot_com numeric,
    mon varchar(3),
    cota_act numeric
);

create table if not exists a4201_av (
    id_msj numeric,
    data varchar(19)
);

create table if not exists a4201_pl (
    id_msj numeric,
    tip_p numeric,
    val_pl numeric,
    mon_pl varchar(3)
);

create table if not exists a4201_ev (
    id_msj numeric,
    data_i varchar(19),
    data_f varchar(19),
    tip_e numeric
);

create schema if not exists a4201_loader;

-- the session's current message, null before insert_msj created one
create or replace function a4201_loader.id_msj_curent() returns bigint
    language sql stable as $$ select nullif(current_setting('a4201.id_msj', true), '')::bigint $$;

-- mesaj and cod of a call that attached its row (found) or found no current message
create or replace function a4201_loader.rezultat(p_gasit boolean, out mesaj varchar, out cod integer)
    language sql immutable as $$
    select case when p_gasit then 'OK' else 'niciun mesaj curent in sesiune' end, case when p_gasit then 0 else 1 end
$$;

-- a null id_msj when the NUI's Z report is already stored
create or replace function a4201_loader.insert_msj(out mesaj varchar, out cod integer, p_secventa text,
    p_id_z text, p_id_data text, out id_msj varchar, p_nui text)
    language plpgsql as $$
begin
    insert into a4201_msj (secventa, nui, id_z, id_data)
    values (to_number(p_secventa), p_nui, p_id_z, p_id_data)
    on conflict (nui, id_z) do nothing
    returning id into id_msj;
    cod := 0;
    mesaj := case when id_msj is null then 'raportul Z este deja incarcat' else 'OK' end;
    perform set_config('a4201.id_msj', coalesce(id_msj, ''), false);
    perform set_config('a4201.id_bon', '', false);
end $$;

create or replace function a4201_loader.update_msj(out mesaj varchar, out cod integer, p_id_data_z text,
    p_nr_a text, p_nr_b text, p_tot_b text, p_nr_bc text, p_nr_an text, p_tot_a text, p_nr_r text,
    p_tot_r text, p_nr_m text, p_tot_m text, p_tot_tva text, p_sume_serv_in text, p_sume_serv_out text,
    p_tot_c text, p_nr_b_me text)
    language plpgsql as $$
begin
    update a4201_msj set id_data_z = p_id_data_z, nr_a = to_number(p_nr_a), nr_b = to_number(p_nr_b),
        tot_b = to_number(p_tot_b), nr_bc = to_number(p_nr_bc), nr_an = to_number(p_nr_an),
        tot_a = to_number(p_tot_a), nr_r = to_number(p_nr_r), tot_r = to_number(p_tot_r),
        nr_m = to_number(p_nr_m), tot_m = to_number(p_tot_m), tot_tva = to_number(p_tot_tva),
        sume_serv_in = to_number(p_sume_serv_in), sume_serv_out = to_number(p_sume_serv_out),
        tot_c = to_number(p_tot_c), nr_b_me = to_number(p_nr_b_me)
    where id = a4201_loader.id_msj_curent();
    select * into mesaj, cod from a4201_loader.rezultat(found);
end $$;

create or replace function a4201_loader.insert_bonsv(out mesaj varchar, out cod integer, p_nr_bon text,
    p_moneda_i text, p_suma_i text, p_moneda_p text, p_suma_p text, p_com text, p_tottva text,
    p_data_bon text)
    language plpgsql as $$
begin
    insert into a4201_bonsv (secventa, id_msj, nr_bon, moneda_i, suma_i, moneda_p, suma_p, com, tottva, data_bon)
    select secventa, id, to_number(p_nr_bon), p_moneda_i, to_number(p_suma_i), p_moneda_p,
        to_number(p_suma_p), to_number(p_com), to_number(p_tottva), to_date(p_data_bon, 'yyyymmddhh24miss')
    from a4201_msj where id = a4201_loader.id_msj_curent();
    select * into mesaj, cod from a4201_loader.rezultat(found);
    perform set_config('a4201.id_bon', coalesce(p_nr_bon, ''), false);
end $$;

create or replace function a4201_loader.insert_cote(out mesaj varchar, out cod integer, p_cota_com text,
    p_tva text)
    language plpgsql as $$
begin
    insert into a4201_cote_bon (secventa, id_msj, id_bon, cota_com, tva)
    select secventa, id, to_number(nullif(current_setting('a4201.id_bon', true), '')), to_number(p_cota_com),
        to_number(p_tva)
    from a4201_msj where id = a4201_loader.id_msj_curent();
    select * into mesaj, cod from a4201_loader.rezultat(found);
end $$;

create or replace function a4201_loader.insert_act(out mesaj varchar, out cod integer, p_tip_act text,
    p_tot_act text, p_tot_com text, p_mon text, p_cota_act text)
    language plpgsql as $$
begin
    insert into a4201_act (id_msj, tip_act, tot_act, tot_com, mon, cota_act)
    select id, to_number(p_tip_act), to_number(p_tot_act), to_number(p_tot_com),
        p_mon, to_number(p_cota_act)
    from a4201_msj where id = a4201_loader.id_msj_curent();
    select * into mesaj, cod from a4201_loader.rezultat(found);
end $$;

create or replace function a4201_loader.insert_av(out mesaj varchar, out cod integer, p_data text)
    language plpgsql as $$
begin
    insert into a4201_av (id_msj, data)
    select id, p_data
    from a4201_msj where id = a4201_loader.id_msj_curent();
    select * into mesaj, cod from a4201_loader.rezultat(found);
end $$;

create or replace function a4201_loader.insert_pl(out mesaj varchar, out cod integer, p_tip_p text,
    p_val_pl text, p_mon_pl text)
    language plpgsql as $$
begin
    insert into a4201_pl (id_msj, tip_p, val_pl, mon_pl)
    select id, to_number(p_tip_p), to_number(p_val_pl), p_mon_pl
    from a4201_msj where id = a4201_loader.id_msj_curent();
    select * into mesaj, cod from a4201_loader.rezultat(found);
end $$;

create or replace function a4201_loader.insert_ev(out mesaj varchar, out cod integer, p_data_i text,
    p_data_f text, p_tip_e text)
    language plpgsql as $$
begin
    insert into a4201_ev (id_msj, data_i, data_f, tip_e)
    select id, p_data_i, p_data_f, to_number(p_tip_e)
    from a4201_msj where id = a4201_loader.id_msj_curent();
    select * into mesaj, cod from a4201_loader.rezultat(found);
end $$;
